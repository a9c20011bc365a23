package com.sj4399.pay.settings.a;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import com.sj4399.pay.YjPaymentApi;
import com.sj4399.pay.internal.ResourceUtil;

/**
 * Description:辅助设置通用样式背景色的创建类,包括按下状态和正常状态,图片的获取
 * 
 */
public class StyleDrawables {
    /**
     * create white colorDrawable
     *
     * @return 白色背景
     */
    public static ColorDrawable createWhiteDrawable() {
        return new ColorDrawable(Color.WHITE);
    }


    /**
     * Description:按下状态的背景色
     * <p/>
     * create colorDrawable
     *
     * @return 返回相应背景色
     */
    public static ColorDrawable createPressedDrawable() {
        // Color given as a packed ARGB int.
        return new ColorDrawable(-394759);
    }

    /**
     * Description:通过资源id加载图片
     * <p/>
     * load bitmap by resources
     *
     * @param name 资源名
     * @return 返回图片
     */
    public static Bitmap loadBitmap(String name) {
        // Looks the id up by name through ResourceUtil, so the resource must exist in the host
        // app's package; uses YjPaymentApi's context, not a parameter.
        Bitmap bitmap = null;
        Context context = YjPaymentApi.getContext();
        Resources res = context.getResources();
        int id = ResourceUtil.getDrawableId(name);
        bitmap = BitmapFactory.decodeResource(res, id);
        return bitmap;
    }

    /**
     * Description:设置视图的状态背景
     * <p/>
     * add pressed state and normal state for view
     *
     * @param view            设置状态的视图
     * @param normalDrawable  正常背景
     * @param pressedDrawable 按下背景
     * @param focusedDrawable 选中背景
     */
    public static void setStateBackground(View view, Drawable normalDrawable,
                                          Drawable pressedDrawable, Drawable focusedDrawable) {
        // States are matched in order, so the empty normal state must be added last or it would
        // catch every state.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed,
                android.R.attr.state_enabled}, pressedDrawable);
        // Focused and enabled reuses the pressed drawable, not focusedDrawable.
        drawable.addState(new int[]{android.R.attr.state_enabled,
                android.R.attr.state_focused}, pressedDrawable);
        drawable.addState(new int[]{android.R.attr.state_selected},
                focusedDrawable);
        drawable.addState(new int[]{}, normalDrawable);
        // setBackgroundDrawable is the older API and is kept for old platform levels.
        view.setBackgroundDrawable(drawable);
    }
}
