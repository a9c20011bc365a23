/*
 * Builds NinePatchDrawables from bitmap resources. loadNinePatch decodes the resource, and
 * createNinePatchDrawable checks the bitmap's nine-patch chunk and passes it on with a padding
 * rectangle. getPaddingRect reads that rectangle out of the chunk using readInt. A bitmap without
 * a valid chunk yields null rather than a plain drawable.
 */
package com.sj4399.pay.settings.a;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

/**
 * Description:背景图片的加载拉伸辅助
 *
 */
public class NinePatchHelper {
    
    public static final String TAG = NinePatchHelper.class.getSimpleName();

    /**
     * Description:读取数据
     * 
     * @param src 数据源
     * @param offset 偏移
     * @return 读取到的int值
     * 
     */
    public static int readInt(byte[] src, int offset) {
        // Needs four bytes from offset and reads them little-endian, so the bytes 0x01, 0x02,
        // 0x00, 0x00 give 0x0201 = 513.
        return ((src[offset + 0] & 0xFF) << 0) | ((src[offset + 1] & 0xFF) << 8) | ((src[offset + 2] & 0xFF) << 16)
                | (src[offset + 3] << 24);
    }

    public static Rect getPaddingRect(byte[] chunk) {
        Rect padding = new Rect();
        if (NinePatch.isNinePatchChunk(chunk)) {
            // Reads four ints at byte offsets 12, 16, 20 and 24 as left, right, top and bottom; an
            // array that is not a chunk leaves all four at zero.
            padding.left = readInt(chunk, 12);
            padding.right = readInt(chunk, 16);
            padding.top = readInt(chunk, 20);
            padding.bottom = readInt(chunk, 24);
        }
        return padding;
    }

    /**
     * Description:拉伸主入口
     * 
     * @param id 拉伸图片id
     * @return NinePatchDrawable类型的图片
     * 
     */
    public static NinePatchDrawable loadNinePatch(Resources res, int id) {
        // Delegates with null options, so the decoder's defaults apply.
        return loadNinePatch(res, id, null);
    }

    /**
     * Description:拉伸主入口
     * 
     * @param id 拉伸图片id
     * @return NinePatchDrawable类型的图片
     * 
     */
    public static NinePatchDrawable loadNinePatch(Resources res, int id, BitmapFactory.Options options) {
        Bitmap bitmap = BitmapFactory.decodeResource(res, id, options);
        return createNinePatchDrawable(res, bitmap);
    }

    /**
     * Description:创建图片拉伸
     * 
     * @param bitmap 需要拉伸的图片
     * @return 图片拉伸类型的图片
     * 
     */
    public static NinePatchDrawable createNinePatchDrawable(Resources res,
                                                            Bitmap bitmap) {
        byte[] chunk = bitmap.getNinePatchChunk();
        NinePatchDrawable npd = null;
        if (NinePatch.isNinePatchChunk(chunk)) {

            Rect rect = NinePatchHelper.getPaddingRect(chunk);
            npd = new NinePatchDrawable(res, bitmap, chunk, rect, null);
        }
        return npd;
    }
}
