/*
 * Shows toasts through one shared Toast, so a new message replaces the current one instead of
 * queuing behind it. show removes any pending cancel, updates or creates the toast, then schedules
 * a cancel after the given number of milliseconds.
 */
package cn.m4399.recharge.widgets;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class ToastUtil
{
    private static Toast toast;
    /**
     * The handler binds to the looper of the thread that initializes this class, so the delayed
     * cancel runs on that thread.
     */
    private static Handler mHandler = new Handler();
    
    public static void show(Context context, String text, int duration)
    {
        mHandler.removeCallbacks(dismissRunnable);
        if (toast != null)
        {
            toast.setText(text);
        }
        else
        {
            // The toast is created once and reused; the delayed cancel decides the shown time
            // within its own length.
            toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        }
        // Anything over 2000 ms picks the long length. For example, 3000 uses LENGTH_LONG, and the
        // delayed cancel then cuts the toast off at 3000 ms.
        toast.setDuration(duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        // 通过Handler来间接设置Toast显示的时长
        mHandler.postDelayed(dismissRunnable, duration);
        toast.show();
    }
    
    public static void showById(Context context, int resId, int duration)
    {
        show(context, context.getResources().getString(resId), duration);
    }
    
    private static Runnable dismissRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            toast.cancel();
        }
    };
}
