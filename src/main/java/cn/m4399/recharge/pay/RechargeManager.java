/*
 * Holds the SDK's shared payment configuration and session state in static fields that activities
 * read through static getters. Constructing an instance records the device type, phone number and
 * package name and sets up the shared image loader. fetchPayConfig posts the game union on a
 * background task. applyPayConfig builds the channel and icon managers, bank list and largest
 * allowed amount, saves the raw JSON and preloads icons. The task yields 1 when the config is
 * applied, 2 without network and 3 without a response, sent as message 98 unless silent.
 * Config-backed getters need an applied config first.
 */
package cn.m4399.recharge.pay;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import cn.m4399.recharge.mvcenter.Order;
import cn.m4399.recharge.paytype.PayIcon;
import cn.m4399.recharge.paytype.PayIconManager;
import cn.m4399.recharge.paytype.PayType;
import cn.m4399.recharge.paytype.PayTypeManager;
import cn.m4399.recharge.support.AmountUtil;
import cn.m4399.recharge.support.HttpUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class RechargeManager {
    /**
     * The only instance state; the init methods and the fetch task use it as their Context.
     */
    private Context mContext;

    private static PayTypeManager channelConfig;
    private static PayIconManager payMethodConfig;

    /**
     * Set to true only after every step of applyPayConfig has run.
     */
    private static boolean configLoaded;
    private static int maxMoney;
    private static int deviceType;
    private static String phoneNumber;
    private static String packageName;

    private static ImageLoader imageLoader;
    private static DisplayImageOptions displayOptions;
    private static PayCurrency currency;
    private static String bankName;

    private static double amount;
    private static Order order;

    public RechargeManager(Context context) {
        mContext = context;
        initDeviceType();
        readPhoneNumber();
        initPackageName();
        initImageLoader();
    }

    public void fetchPayConfig(Handler handler, boolean silent, String gameUnion) {
        new ConfigFetchTask(handler, silent, gameUnion).execute();
    }

    public boolean isConfigLoaded() {
        return configLoaded;
    }

    private void initImageLoader() {
        imageLoader = ImageLoader.getInstance();

        // Configures the process-wide ImageLoader singleton: newest requests first, 16 threads and
        // MD5-named disk cache files.
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(mContext)
                .threadPriority(3)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .threadPoolSize(16)
                .writeDebugLogs()
                .build();

        imageLoader.init(configuration);

        FadeInBitmapDisplayer displayer = new FadeInBitmapDisplayer(300);

        // Images show the same drawable while loading and on failure, are cached in memory and on
        // disk, fade in over 300 ms and decode as RGB_565.
        displayOptions = new DisplayImageOptions.Builder()
                .showStubImage(cn.m4399.recharge.support.ResourceHelper.getDrawableId("m4399_rec_ftnnyb"))
                .showImageOnFail(cn.m4399.recharge.support.ResourceHelper.getDrawableId("m4399_rec_ftnnyb"))
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .displayer(displayer)
                .resetViewBeforeLoading(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();


    }

    public static ImageLoader getImageLoader() {
        return imageLoader;
    }

    public static DisplayImageOptions getDisplayOptions() {
        return displayOptions;
    }

    public static SparseArray<PayIcon> getPayMethods() {
        // Throws NullPointerException before a config has been applied, like the other methods
        // backed by the managers.
        return payMethodConfig.getVisibleIcons();
    }

    public static void updatePayMethod(String amount, boolean supportExcess) {
        payMethodConfig.updateVisibility(amount, supportExcess);
    }

    public static void updateChannel(String amount, boolean supportExcess) {
        channelConfig.updateVisibility(amount, supportExcess);
    }

    public static PayType getChannel(int id) {
        return channelConfig.getPayType(id);
    }

    public static void setCurrency(PayCurrency c) {
        currency = c;
    }

    public static PayCurrency getCurrency() {
        return currency;
    }

    private static void parseBankName(JSONObject jsonObject) {
        JSONObject bankChannel;
        // bankName changes only when the config has a 710 object; its bank string is what
        // BankTabActivity splits into code,name entries joined by '|'.
        if ((bankChannel = jsonObject.optJSONObject("710")) != null) {
            bankName = bankChannel.optString("bank");
        }
    }

    public static String getBankName() {
        return bankName;
    }

    public static int getMaxMoney() {
        return maxMoney;
    }

    private void initDeviceType() {
        deviceType = AmountUtil.getDeviceType(mContext);
    }

    public static int getDeviceType() {
        return deviceType;
    }

    private void readPhoneNumber() {
        phoneNumber = "";
        try {
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            // An exception leaves the empty string; getLine1Number itself may return null, which
            // is stored as it is.
            phoneNumber = tm.getLine1Number();
        } catch (Exception ignore) {
        }
    }

    public static String getPhoneNumber() {
        return phoneNumber;
    }

    private void initPackageName() {
        packageName = mContext.getPackageName();
    }

    public static void setAmount(double amount) {
        RechargeManager.amount = amount;
    }

    public static double getAmount() {
        return amount;
    }

    public static void setOrder(Order order) {
        RechargeManager.order = order;
    }

    public static Order getOrder() {
        return order;
    }

    private void initChannelConfig(JSONObject json) {
        channelConfig = new PayTypeManager();
        channelConfig.loadTypes(json);
    }

    private void initPayMethodConfig(JSONObject json) {
        payMethodConfig = new PayIconManager(json);
    }

    /**
     * Every value under payMethodJson must be a JSON object. For example, sdk_allow_money
     * "10,50-100" splits on commas and hyphens into 10, 50 and 100, so the result is at least 100.
     * Empty parts are skipped, and a non-numeric part throws NumberFormatException.
     */
    public int parseMaxMoney(JSONObject payMethodJson) {
        int max = 0;
        for (Iterator i = payMethodJson.keys(); i.hasNext(); ) {
            String id = (String) i.next();
            JSONObject method = payMethodJson.optJSONObject(id);
            String allowMoney = method.optString("sdk_allow_money");

            String[] amounts = allowMoney.split(",|-");
            for (int j = amounts.length; j > 0; j--) {
                if (amounts[j - 1] != null && amounts[j - 1].length() != 0) {
                    double d = Double.parseDouble(amounts[j - 1]);
                    // An amount is truncated to int when it becomes the new maximum; 0 is returned
                    // when no method lists any amount.
                    max = max > d ? max : (int) d;
                }
            }
        }
        return max;
    }

    private void refreshPayMethodImages() {
        int size = payMethodConfig.getVisibleIcons().size();
        for (int i = 0; i < size; i++) {
            PayIcon icon = payMethodConfig.getVisibleIcons().valueAt(i);
            // Each visible icon is loaded with no listener, only to fill the memory and disk
            // caches.
            imageLoader.loadImage(icon.iconUrl,
                    RechargeManager.getDisplayOptions(), null);
        }
    }

    /**
     * Runs on the task's background thread, so these static fields are written off the main
     * thread.
     */
    public Integer applyPayConfig(JSONObject response) {
        if (response == null) {
            return 3;
        }

        if (response != null) {
            // The channel and icon managers are rebuilt from scratch, replacing any config applied
            // earlier.
            initChannelConfig(response);
            initPayMethodConfig(response);
            parseBankName(response);
            // The raw config is saved so that HistoryStore.getRecConfig can return it later.
            HistoryStore.saveRecConfig(mContext, response.toString());

            maxMoney = parseMaxMoney(response);

            refreshPayMethodImages();
            // Set last, so isConfigLoaded turns true only once the managers, bank list and maximum
            // are in place.
            configLoaded = true;
        }

        return 1;
    }

    private class ConfigFetchTask extends AsyncTask<Integer, Integer, Integer> {
        Handler mHandler;
        private JSONObject configJson;
        private boolean silent;
        private String gameUnion;

        public ConfigFetchTask(Handler handler, boolean silent, String gameUnion) {
            this.mHandler = handler;
            this.silent = silent;
            this.gameUnion = gameUnion;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            return requestConfig(params);
        }

        protected Integer requestConfig(Integer... params) {
            int status;
            // Status 2 means no network, and nothing is posted.
            if (!HttpUtil.isNetworkAvailable(mContext)) {
                return 2;
            }

            HashMap<String, String> form = new HashMap<String, String>();
            form.put("game_union", gameUnion);

            configJson = HttpUtil.parseJsonResponse(HttpUtil.postForm("https://pay.example/pay/sdk_pay_notify.php?ac=paycon", form));
            // Status 3 when the response cannot be parsed; a missing pay_config object also gives
            // 3 through applyPayConfig's null check.
            status = configJson == null ? 3 : applyPayConfig(configJson.optJSONObject("pay_config"));
            return status;
        }

        @Override
        protected void onPostExecute(Integer result) {
            notifyResult(result);
        }

        protected void notifyResult(Integer result) {
            super.onPostExecute(result);
            // A silent fetch still applies the config but sends no message; otherwise the handler
            // gets what 98 with the status in obj.
            if (!silent) {
                Message msg = mHandler.obtainMessage(98);
                msg.obj = result;
                msg.sendToTarget();
            }
        }
    }
}
