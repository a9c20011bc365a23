/*
 * Shows a small popup whose whole content is one inflated icon view. Taps on that view go to the
 * listener passed to the constructor, and the size is fixed at construction from the screen
 * metrics.
 */
package cn.m4399.recharge.widgets;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import cn.m4399.recharge.support.ResourceHelper;

public class AlipayIconPopup extends PopupWindow implements View.OnClickListener
{
    private View iconView;
    private Context mContext;
    private View.OnClickListener clickListener;
    
    public AlipayIconPopup(Context context, View.OnClickListener listener)
    {
        super(context);
        mContext = context;
        clickListener = listener;
        initView();
    }
    
    private void initView()
    {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        iconView = inflater.inflate(ResourceHelper.getLayoutId("m4399_rec_ali_pop_icon"), null);
        iconView.setOnClickListener(clickListener);
        setContentView(iconView);
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        // On a 1080 by 1920 pixel screen this gives a 180 by 240 pixel popup, one sixth of the
        // width and one eighth of the height.
        setWidth(dm.widthPixels / 6);
        setHeight(dm.heightPixels / 8);
    }
    
    @Override
    public void onClick(View v)
    {
    }
}
