/*
 * Holds the display settings of one channel's payment page. The constructor copies text and limits
 * from the channel's JSON and takes the mt_channel string id. It then copies nine resource ids
 * from the PayTypeManager.pageTable row whose first column equals the channel id.
 */
package cn.m4399.recharge.paytype;

import cn.m4399.recharge.support.ResourceHelper;

import org.json.JSONObject;

/**
 * 具体页面属性</br>
 * 
 */
public class PayPage {
    /**
     * 页面标题
     */
    public int title;

    /**
     * 金额单位
     */
    public int unitId;

    /**
     * 选择布局文件id
     */
    public int selectLayoutId;

    /**
     * 提交布局文件id
     */
    public int submitLayoutId;

    /**
     * 渠道说明
     */
    public String intro;

    /**
     * 手续费的说明
     */
    public String handMoney;

    /**
     * 支持的充值金额信息
     */
    public String allowMoney;

    /**
     * 帮助链接
     */
    public String helpUrl;

    /**
     * 超文本连接的id
     */
    public int linkId;

    /**
     * 超文本连接的标题
     */
    public int titleResId;

    /**
     * 超文本连接跳转链接的说明
     */
    public int instructionId;

    /**
     * 渠道名称字符串id
     */
    public int iconName;

    /**
     * 客服电话
     */
    public int telephoneId;

    /**
     * mt_channel字符串资源id
     */
    public int channelId;

    /**
     * 渠道的关闭信息
     */
    public String shutdown;

    /**
     * 渠道的提交的完成的时间限制
     */
    public int finishTime;

    /**
     * 未知错误的提示
     */
    public String unknownError;

    public PayPage() {

    }

    public PayPage(int payId, JSONObject object) {

        // optString and optInt give an empty string or 0 for missing keys, so these fields are set
        // even when the JSON lacks them.
        handMoney = object.optString("sdk_hand_money");

        allowMoney = object.optString("sdk_allow_money");

        intro = object.optString("intro");

        helpUrl = object.optString("helpurl");

        channelId = ResourceHelper.getStringResId("mt_channel");

        shutdown = object.optString("shutdown");

        finishTime = object.optInt("sdk_finish_time");
        unknownError = object.optString("sdk_unknow_err");

        // Row ids in pageTable are distinct, so at most one row matches. An id with no row, such
        // as 169, leaves the nine table fields at 0. Columns 1 to 9 are copied in table order:
        // title, unit, select layout, submit layout, link, link title, instruction, name,
        // telephone.
        for (int i = 0; i < PayTypeManager.pageTable.length; i++) {
            if (payId == PayTypeManager.pageTable[i][0]) {
                title = PayTypeManager.pageTable[i][1];
                unitId = PayTypeManager.pageTable[i][2];
                selectLayoutId = PayTypeManager.pageTable[i][3];
                submitLayoutId = PayTypeManager.pageTable[i][4];
                linkId = PayTypeManager.pageTable[i][5];
                titleResId = PayTypeManager.pageTable[i][6];
                instructionId = PayTypeManager.pageTable[i][7];
                iconName = PayTypeManager.pageTable[i][8];
                telephoneId = PayTypeManager.pageTable[i][9];
            }
        }
    }

    @Override
    public String toString() {
        return "PayPage: [" + title + ", " + unitId + ", " + selectLayoutId + ", " + submitLayoutId + ", " + allowMoney
                + ", " + handMoney + ", " + intro + ", " + helpUrl + ", " + linkId + ", " + titleResId + ", "
                + instructionId + ", " + telephoneId + ", " + finishTime + ", " + unknownError + "]";
    }
}
