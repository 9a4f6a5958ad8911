/*
 * Composites and adjusts Android bitmaps for image processing. The canvas-based helpers point one
 * shared canvas and paint at the bitmap passed in, then draw with Porter-Duff modes, shaders or
 * color filters. blend picks a mode: it draws directly for modes the framework supports and routes
 * ADD, MULTIPLY, OVERLAY, SOFTLIGHT and HARDLIGHT through doOverlay. doOverlay clips the target
 * area against the base, then blends either in native code over byte buffers or pixel by pixel in
 * Java, writing the result back into the base. Every call shares the static canvas, paint, rects
 * and color matrix, so each call overwrites the settings left by the one before.
 */
package com.calridor.Processing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import com.calridor.Utilities.ImageUtility;

import java.nio.Buffer;
import java.nio.ByteBuffer;

@SuppressWarnings("unused")
public class Util
{
    public static final int ALPHA_CHANNEL = 0;
    public static final int RED_CHANNEL = 1;
    public static final int GREEN_CHANNEL = 2;
    public static final int BLUE_CHANNEL = 3;

    //for layers
    public static final int LAYER_FLAGS = 31;

    /**
     * Allocates a buffer of rowBytes × height bytes, which is exactly what copyPixelsToBuffer
     * writes, and fills it with the bitmap's pixels. doOverlay passes id 0 for the overlay and id
     * 1 for the base, so the two images use separate ids.
     */
    public static ByteBuffer getImageBuffer(int id, Bitmap b)
    {
        int size = b.getRowBytes() * b.getHeight();

        ByteBuffer buffer = MemUtil.getBuffer(id, size);
        copyBitmapToBuffer(b,buffer);
        return buffer;
    }

    /**
     * The first clear rewinds the position so the copy starts at byte zero. The second clear
     * rewinds it again after the copy, so a later native call or copyPixelsFromBuffer reads from
     * the start instead of from the end.
     */
    public static void copyBitmapToBuffer(Bitmap src, ByteBuffer dest)
    {
        ((Buffer) dest).clear();
        src.copyPixelsToBuffer(dest);
        ((Buffer) dest).clear();
    }

    /**
     * Each channel is clamped before packing, so out-of-range input saturates instead of spilling
     * into a neighbouring byte. For example, toPixel(300, 10, -5, 128) packs alpha 255, red 10,
     * green 0 and blue 128 into 0xFF0A0080.
     */
    public static int toPixel(int alpha, int red, int green, int blue)
    {
        alpha = clamp(alpha, 0, 255);
        red = clamp(red, 0, 255);
        green = clamp(green, 0, 255);
        blue = clamp(blue, 0, 255);
        return ((alpha) << 24)|(red << 16) | (green << 8) | blue;
    }

    public static int clamp(int value, int min, int max)
    {
        if (value < min)
            return min;
        if (value > max)
            return max;
        return value;
    }


    /**
     * These are implemented in native code. doOverlay passes the base's bytes first and then the
     * overlay's, followed by the overlap size, the full base and overlay sizes, an opacity of
     * 0–255, the overlap's position on the base and its start within the overlay.
     */
    public static native void add(ByteBuffer src, boolean hasAlphaSrc, ByteBuffer overlay, boolean hasAlphaOverlay, int width, int height, int imageWidth, int imageHeight, int buffWidth, int buffHeight, int opacity, int x, int y, int bufferLeft, int bufferTop);
    public static native void overlay(ByteBuffer src, ByteBuffer overlay, int width, int height, int imageWidth, int imageHeight, int buffWidth, int buffHeight, int opacity, int x, int y, int bufferLeft, int bufferTop);
    public static native void multiply(ByteBuffer src, boolean hasAlphaSrc, ByteBuffer overlay, boolean hasAlphaOverlay, int width, int height, int imageWidth, int imageHeight, int buffWidth, int buffHeight, int opacity, int x, int y, int bufferLeft, int bufferTop);
    public static native void subtract(ByteBuffer src, boolean hasAlphaSrc, ByteBuffer overlay, boolean hasAlphaOverlay, int width, int height, int imageWidth, int imageHeight, int buffWidth, int buffHeight, int opacity, int x, int y, int bufferLeft, int bufferTop);
    public static native void grayImage(ByteBuffer src, int width, int height, float red, float green, float blue);
    public static native void setMask(ByteBuffer dest, ByteBuffer mask, int widthMask, int hMask, int offsetX, int offsetY, int w, int h, int[] map);
    public static native void blend(ByteBuffer src, ByteBuffer overlay, int width, int height, int opacity);
    public static native void copyAlpha(ByteBuffer src, ByteBuffer overlay, int width, int height, int opacity);

    /**
     * This shared paint and canvas are reused by most methods here; each method resets the paint
     * before configuring it.
     */
    private static Paint sP = new Paint();
    private static Canvas sCanvas = new Canvas();
    /**
     * Draws src into area of the buffer, masked by the given shader.
     * @param buffer canvas buffer
     */
    public static void blendWithMaskAndOverMode(Bitmap buffer, RectF area, Bitmap src, Shader mask, ColorMatrix colorMatrix)
    {
        blendWithMaskAndOverMode(getCanvas(buffer), area, src, mask, colorMatrix);
    }

    /**
     * setMatrix(null) restores the identity transform, so a transform left from an earlier drawing
     * cannot shift or scale the next one.
     */
    public static Canvas resetCanvas(Canvas canvas, Bitmap buffer)
    {
        canvas.setBitmap(buffer);
        canvas.setMatrix(null);
        return canvas;
    }

    private static Canvas getCanvas(Bitmap bitmap)
    {
     return resetCanvas(sCanvas, bitmap);
    }

    private static Rect sTopRect = new Rect();
    /**
     * Works on an offscreen layer bounded by area, so the mask cuts only the freshly drawn source,
     * not what the canvas already held. A null area covers the whole canvas.
     */
    public static void blendWithMaskAndOverMode(Canvas canvas, RectF area, Bitmap src, Shader mask, ColorMatrix colorMatrix)
    {
        if (area == null)
            area = new RectF(0,0, canvas.getWidth(), canvas.getHeight());

        canvas.saveLayerAlpha(area, 255, LAYER_FLAGS);
        // The whole source is mapped onto area, so the source is scaled to fit area.
        sTopRect.set(0, 0, src.getWidth(), src.getHeight());

        Paint paintA = new Paint();
        if (colorMatrix != null)
            paintA.setColorFilter(colorMatrix.getColorMatrixFilter());
        canvas.drawBitmap(src, sTopRect, area, paintA);

        paintA.reset();
        paintA.setDither(true);
        // DST_IN keeps the layer's pixels only where the mask shader has alpha and scales them by
        // it; restore then composites the masked layer onto the canvas.
        paintA.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        paintA.setShader(mask);
        canvas.drawRect(area, paintA);

        canvas.restore();

    }

    /**
     * Draws the bitmap onto itself through the color filter, so the bitmap must be mutable for the
     * canvas to accept it; this is why blend copies an immutable source before its HARDLIGHT step.
     */
    public static void applyColorMatrix(Bitmap bitmap, ColorMatrix colorFilter)
    {
        sP.reset();
        sP.setColorFilter(colorFilter.getColorMatrixFilter());
        getCanvas(bitmap).drawBitmap(bitmap, 0,0,sP);
    }

    /**
     * With DST_IN the bitmap keeps its color, and its alpha is multiplied by the shader's alpha at
     * each pixel.
     */
    public static void applyGradientMask(Bitmap bitmap, Shader mask)
    {
        sP.reset();
        sP.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        applyGradient(getCanvas(bitmap), bitmap.getWidth(), bitmap.getHeight(), mask, sP);
    }


    /**
     * Modes that setBlendMode reports as immediate draw the gradient straight onto the bitmap at
     * the given alpha. Any other mode renders the gradient into a temporary ARGB_8888 bitmap of
     * the same size and merges it through blend at full alpha. The temporary bitmap is recycled
     * afterwards.
     */
    public static void applyGradient(Bitmap bitmap, Shader mask, BlendMode blendMode, int alpha)
    {
        sP.reset();

        Paint paintA = sP;
        boolean blendImm = setBlendMode(paintA, blendMode);

        int width = bitmap.getWidth(), height = bitmap.getHeight();
        if (blendImm)
        {
            paintA.setAlpha(alpha);
            applyGradient(getCanvas(bitmap), width, height, mask, paintA);
        }
        else
        {
            Bitmap tmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvasTmp = getCanvas(tmp);
            canvasTmp.drawColor(0xffffff);
            paintA.setAlpha(alpha);

            applyGradient(canvasTmp, width, height, mask, paintA);
            blend(bitmap, tmp, new Rect(0, 0, width, height), blendMode, 255, true);
            tmp.recycle();
        }
    }

    /**
     * Builds a w×h bitmap from the source's edges. SIZE is a quarter of the source's smaller side;
     * for a 400×300 source it is 75. The four SIZE×SIZE corners are copied unscaled. The edge
     * strips between them are copied as-is when the target is no larger than the source along that
     * axis, and stretched otherwise. The interior keeps the eraseColor fill.
     */
    public static Bitmap calculateBorder(Bitmap src, int w,  int h)
    {
        sP.reset();
        Paint paintA = sP;
        Bitmap tmp = Bitmap.createBitmap(w, h, src.getConfig());
        tmp.eraseColor(0x0fffffff);
        Canvas canvas = getCanvas(tmp);
        int width = src.getWidth(), height = src.getHeight();

        int wtmp = tmp.getWidth(), htmp = tmp.getHeight();

        // SIZE comes from the source, not the target, so a target smaller than 2×SIZE along an
        // axis gets overlapping corners and no edge strip on that axis.
        int minWHTmp = Math.min(width, height);
        int SIZE = minWHTmp/4;

        // top left
        canvas.drawBitmap(src, new Rect(0, 0, SIZE, SIZE), new Rect(0, 0, SIZE, SIZE), paintA);
        // top right
        canvas.drawBitmap(src, new Rect(width - SIZE, 0, width, SIZE), new Rect(wtmp - SIZE, 0, wtmp, SIZE), paintA);

        // bottom left
        canvas.drawBitmap(src, new Rect(0, height - SIZE, SIZE, height), new Rect(0, htmp - SIZE, SIZE, htmp), paintA);
        // bottom right
        canvas.drawBitmap(src, new Rect(width - SIZE, height - SIZE, width, height), new Rect(wtmp - SIZE, htmp - SIZE, wtmp, htmp), paintA);

        // top
        if (wtmp >= 2*SIZE)
        {
            if (wtmp <= width)
            {
                canvas.drawBitmap(src, new Rect(SIZE, 0, wtmp - SIZE, SIZE), new Rect(SIZE, 0, wtmp - SIZE, SIZE), paintA);
                // bottom
                canvas.drawBitmap(src, new Rect(SIZE, height - SIZE, wtmp - SIZE, height), new Rect(SIZE, htmp - SIZE, wtmp - SIZE, htmp), paintA);
            }
            else
            {
                // The target is wider than the source here, so the source's middle strip is
                // stretched. For example, width 400, wtmp 600 and SIZE 75 map columns 75–325 onto
                // 75–525.
                canvas.drawBitmap(src, new Rect(SIZE, 0, width - SIZE, SIZE), new Rect(SIZE, 0, wtmp - SIZE, SIZE), paintA);
                // bottom
                canvas.drawBitmap(src, new Rect(SIZE, height - SIZE, width - SIZE, height), new Rect(SIZE, htmp - SIZE, wtmp - SIZE, htmp), paintA);
            }
        }

        // left
        if (htmp >= 2*SIZE)
        {
            if (htmp <= height)
            {
                canvas.drawBitmap(src, new Rect(0, SIZE, SIZE, htmp - SIZE), new Rect(0, SIZE, SIZE, htmp - SIZE), paintA);
                // right
                canvas.drawBitmap(src, new Rect(width - SIZE, SIZE, width, htmp - SIZE), new Rect(wtmp - SIZE, SIZE, wtmp, htmp - SIZE), paintA);
            }
            else
            {
                // The vertical counterpart of the stretch case: the source rows between SIZE and
                // height − SIZE are stretched to fill SIZE through htmp − SIZE.
                canvas.drawBitmap(src, new Rect(0, SIZE, SIZE, height - SIZE), new Rect(0, SIZE, SIZE, htmp - SIZE), paintA);
                // right
                canvas.drawBitmap(src, new Rect(width - SIZE, SIZE, width, height - SIZE), new Rect(wtmp - SIZE, SIZE, wtmp, htmp - SIZE), paintA);
            }
        }

        return tmp;
    }

    /**
     * Fills the full width × height rectangle with the shader, using whatever alpha and xfermode
     * the caller already put on the paint.
     */
    private static void applyGradient(Canvas canvas, int width, int height, Shader mask, Paint paint)
    {
        paint.setDither(true);
        paint.setShader(mask);
        canvas.drawRect(0,0,width,height,paint);
    }

    // returns true when the mode can be drawn directly with the paint
    private static boolean setBlendMode(Paint paintA, BlendMode blendMode)
    {
        // NORMAL sets no xfermode, so the paint keeps the default source-over drawing.
        boolean blendImm = false;
        switch (blendMode)
        {
            case NORMAL:
                blendImm = true;
                break;

            case LAYER:
                paintA.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                blendImm = true;
                break;

            case SCREEN:
                paintA.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
                blendImm = true;
                break;

            // MULTIPLY raises the paint's alpha to 255 before setting its xfermode.
            case MULTIPLY:
                if (paintA.getAlpha() < 255)
                    paintA.setAlpha(255);
                paintA.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
                blendImm = true;
                break;

            case DARKEN:
                paintA.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
                blendImm = true;
                break;

            case LIGHTEN:
                paintA.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN));
                blendImm = true;
                break;

            case DST_IN:
                paintA.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            default:
                blendImm = false;
                break;
        }
        return blendImm;
    }

    /**
     * SRC replaces the rectangle's pixels, alpha included, instead of blending over them, so a
     * translucent color leaves a translucent hole.
     */
    public static void fill(Bitmap buffer, float left, float top, float right, float bottom, int color)
    {

        sP.reset();
        Paint paintA = sP;
        paintA.setColor(color);
        paintA.setStyle(Paint.Style.FILL);
        paintA.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        Canvas canvas = getCanvas(buffer);
        canvas.drawRect(left, top, right, bottom, paintA);
    }

    public static void fill(Bitmap buffer, int color)
    {
        getCanvas(buffer).drawColor(color, PorterDuff.Mode.SRC);
    }

    /**
     * Crops the x, y, width, height rectangle and scales it by scale into a new ARGB_8888 bitmap.
     * For example, a 100×50 crop at scale 0.5 gives a 50×25 bitmap.
     */
    public static Bitmap copy(Bitmap buffer, int x, int y, int width, int height, float scale)
    {
        sP.reset();
        Paint paintA = sP;
        paintA.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));


        int nw = Math.round(width * scale), nh = Math.round(height * scale);
        Bitmap dst = Bitmap.createBitmap(nw, nh, Bitmap.Config.ARGB_8888);

        sTopRect.set(x, y, width + x, height + y);
        sBottomRect.set(0, 0, nw, nh);
        getCanvas(dst).drawBitmap(buffer, sTopRect, sBottomRect, paintA);
        return dst;
    }

    private static Rect sBottomRect = new Rect();
    /**
     * Draws src stretched into area of buffer at the given alpha. Modes with a Porter-Duff
     * equivalent draw directly; the rest go through doOverlay. recycle lets the callee recycle src
     * or intermediate copies once they are no longer needed.
     */
    public static void blend(Bitmap buffer, Bitmap src, Rect area, BlendMode blendMode, int alpha, boolean recycle)
    {
        Canvas canvas = getCanvas(buffer);

        Paint paintA = sP;
        paintA.reset();
        paintA.setAlpha(alpha);

        sTopRect.set(0, 0, src.getWidth(), src.getHeight());
        Rect topRect = sTopRect;
        switch (blendMode)
        {
            case NORMAL: canvas.drawBitmap(src, topRect, area, paintA);
                break;

            case LAYER:
                paintA.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                canvas.drawBitmap(src, topRect , area, paintA);
                break;

            case SCREEN:
                paintA.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
                canvas.drawBitmap(src, topRect, area, paintA);
                break;

            case DARKEN:
                paintA.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
                canvas.drawBitmap(src, topRect, area, paintA);
                break;
            case LIGHTEN:
                paintA.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN));
                canvas.drawBitmap(src, topRect, area, paintA);
                break;
            case DST_IN:
                paintA.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                canvas.drawBitmap(src, topRect, area, paintA);
                break;

            case MULTIPLY:
                doOverlay (buffer, src, area, blendMode, paintA, recycle);
                break;

            case ADD:
                doOverlay(buffer, src, area, blendMode, paintA, recycle);
                break;

            case HARDLIGHT:
                // An immutable source cannot take the in-place color matrix, so a mutable copy is
                // made first; the original is recycled only if the caller allowed it.
                boolean isImmutable = !src.isMutable();
                if (isImmutable)
                {
                    Bitmap tmp = src.copy(src.getConfig(), true);
                    if (recycle)
                        src.recycle();

                    src = tmp;
                }
                // The shared color matrix gets setContrast(0.2f) and is applied to the source,
                // which is then blended as OVERLAY.
                sCM.setContrast (0.2f);
                applyColorMatrix(src, sCM);
                blend(buffer, src, area, BlendMode.OVERLAY, alpha, recycle);
                if (isImmutable)
                    src.recycle();
                break;

            case SOFTLIGHT:
                // SOFTLIGHT is passed to doOverlay as OVERLAY, so it produces the same result as
                // OVERLAY.
                doOverlay(buffer, src, area, BlendMode.OVERLAY, paintA, recycle);
                break;

            case OVERLAY:
                doOverlay(buffer, src, area, blendMode, paintA, recycle);
                break;
            default:
                break;
        }

    }

    /**
     * Selects between the native blend routines and the per-pixel Java loop in doOverlay.
     */
    public static boolean USE_NATIVE = true;
    private static ColorMatrix sCM = new ColorMatrix();
    /**
     * Blends src into area of buffer with ADD, MULTIPLY or, for every other mode, the overlay
     * formula; opacity comes from the paint's alpha. A source whose size differs from area is
     * first rescaled to area's size, so later pixel lookups line up one to one.
     */
    private static void doOverlay(Bitmap buffer, Bitmap src, Rect area, BlendMode blendMode, Paint paintA, boolean recycle)
    {
        boolean resize = area.width() != src.getWidth() || area.height() != src.getHeight();
        if (resize)
        {
            Bitmap _sourceBmp = ImageUtility.createScaledBitmapHQ(src, area.width(), area.height());

            // When the source was rescaled, the original is recycled only if the caller allowed
            // it; the scaled copy is always this method's own and is recycled once its pixels have
            // been read.
            if (recycle)
                src.recycle();

            src = _sourceBmp;

        }

        int[] overlapParam = new int[2];
        int[] overlapOffset = new int[2], sourcePosition = new int[2];
        getOverlapParams(buffer.getWidth(), buffer.getHeight(), area, overlapParam, overlapOffset, sourcePosition);
        int _overlapWidth = overlapParam[0], _overlapHeight = overlapParam[1];
        int _overlapOffsetX = overlapOffset[0], _overlapOffsetY = overlapOffset[1];
        int _sourcePosX = sourcePosition[0], _sourcePosY = sourcePosition[1];


        if (USE_NATIVE)
        {
            // The native routines receive raw bytes with no format information, so only ARGB_8888
            // is accepted on both sides.
            if (buffer.getConfig() != Bitmap.Config.ARGB_8888 || src.getConfig() != Bitmap.Config.ARGB_8888)
                throw(new IllegalArgumentException("Support ARGB_8888 only."));

            int overWidth = src.getWidth(), overHeight = src.getHeight();
            int imageWidth = buffer.getWidth(), imageHeight = buffer.getHeight();

            ByteBuffer overBuff = Util.getImageBuffer(0,src);
            boolean hasAlphaSrc = src.hasAlpha();
            if (resize)
                src.recycle();
            ByteBuffer bBuff = Util.getImageBuffer(1,buffer);
            boolean hasAlphaOverlay = buffer.hasAlpha();

            if (blendMode == BlendMode.ADD)
                Util.add(bBuff,hasAlphaOverlay, overBuff, hasAlphaSrc, _overlapWidth, _overlapHeight, imageWidth, imageHeight, overWidth, overHeight, paintA.getAlpha(),_overlapOffsetX, _overlapOffsetY, _sourcePosX, _sourcePosY);
            else if (blendMode == BlendMode.MULTIPLY)
                Util.multiply(bBuff,hasAlphaOverlay, overBuff, hasAlphaSrc, _overlapWidth, _overlapHeight, imageWidth, imageHeight, overWidth, overHeight, paintA.getAlpha(),_overlapOffsetX, _overlapOffsetY, _sourcePosX, _sourcePosY);
            else
                Util.overlay(bBuff, overBuff, _overlapWidth, _overlapHeight, imageWidth, imageHeight, overWidth, overHeight, paintA.getAlpha(),_overlapOffsetX, _overlapOffsetY, _sourcePosX, _sourcePosY);

            // The native routines write into the base's byte buffer, so that buffer is copied back
            // to make the change visible in the bitmap.
            buffer.copyPixelsFromBuffer(bBuff);

        }
        else
        {

            for (int y = 0; y < _overlapHeight; y++)
            {
                for (int x = 0; x < _overlapWidth; x++)
                {
                    // Overlay coordinates start at the clipped source position, and base
                    // coordinates start at the clipped overlap offset, so both walk the same
                    // overlap rectangle.
                    int col = src.getPixel(x + _sourcePosX, y + _sourcePosY);

                    int overlayPixel, basePixel, overlayAlpha, baseAlpha, colr, colg, colb;
                    overlayPixel = col;
                    overlayAlpha = (overlayPixel >>> 24) & 0xff;
                    int overlayRed = (overlayPixel >>> 16) & 0xff;
                    int overlayGreen = (overlayPixel >>> 8) & 0xff;
                    int overlayBlue = overlayPixel & 0xff;

                    basePixel = buffer.getPixel(x + _overlapOffsetX, y + _overlapOffsetY);
                    baseAlpha = (basePixel >>> 24) & 0xff;
                    int baseRed = (basePixel >>> 16) & 0xff;
                    int baseGreen = (basePixel >>> 8) & 0xff;
                    int baseBlue = basePixel & 0xff;

                    if (blendMode == BlendMode.ADD)
                    {
                        colr = clamp((overlayRed + baseRed), 0, 255);
                        colg = clamp((overlayGreen + baseGreen), 0, 255);
                        colb = clamp((overlayBlue + baseBlue), 0, 255);
                    }
                    else if (blendMode == BlendMode.MULTIPLY)
                    {
                        colr = overlayRed * baseRed / 255;
                        colg = overlayGreen * baseGreen / 255;
                        colb = overlayBlue * baseBlue / 255;
                    }
                    else
                    {
                        // The overlay formula branches on the base value. For a base of 200 and an
                        // overlay of 100, it gives 255 − 2·55·155/255 = 189. For a base of 100 and
                        // an overlay of 50, it gives 2·50·100/255 = 39.
                        colr = baseRed > 127 ? 255 - 2 * (255 - baseRed) * (255 - overlayRed) / 255 : 2 * overlayRed * baseRed / 255;
                        colg = baseGreen > 127 ? 255 - 2 * (255 - baseGreen) * (255 - overlayGreen) / 255 : 2 * overlayGreen * baseGreen / 255;
                        colb = baseBlue > 127 ? 255 - 2 * (255 - baseBlue) * (255 - overlayBlue) / 255 : 2 * overlayBlue * baseBlue / 255;
                    }
                    // Paint opacity scales the overlay's own alpha. For example, an overlay alpha
                    // of 255 at opacity 128 becomes 128, and the mix below then weights the
                    // blended color 128/255 against the base color 127/255.
                    int _opacity = paintA.getAlpha();
                    if (_opacity != 255)
                        overlayAlpha = overlayAlpha * _opacity / 255;

                    if (overlayAlpha != 255)
                    {
                        colr = (overlayAlpha * colr + (255 - overlayAlpha) * baseRed) / 255;
                        colg = (overlayAlpha * colg + (255 - overlayAlpha) * baseGreen) / 255;
                        colb = (overlayAlpha * colb + (255 - overlayAlpha) * baseBlue) / 255;
                    }

                    // The base's alpha is kept unchanged; only the color channels are blended.
                    int result = toPixel(baseAlpha, colr, colg, colb);
                    buffer.setPixel(x + _overlapOffsetX, y + _overlapOffsetY, result);
                }
            }

            if (resize)
                src.recycle();
        }

        System.gc();
    }

    /**
     * Clips area against a width × height base and writes three pairs: the overlap width and
     * height, where the overlap starts on the base, and where it starts within the overlay.
     * Negative left or top edges are cut off and shift the overlay start instead.
     */
    private static void getOverlapParams(int width, int height, Rect area, int[] overlapParam, int[] overlapOffset, int[] sourcePosition)
    {
        // size of the overlapping region
        overlapParam[0] = area.width();
        overlapParam[1] = area.height();

        // bitmap position on base
        overlapOffset[0] = area.left;
        overlapOffset[1] = area.top;

        // bitmap position on overlay
        sourcePosition[0] = 0;
        sourcePosition[1] = 0;

        // For example, with a base width of 100 and an area from −20 to 50, the overlap is 50
        // wide, starts at base x 0 and at overlay x 20.
        if (area.left < 0)
        {
            //clip the part left of the base
            overlapParam[0] = area.width() + area.left;
            overlapOffset[0] = 0;
            sourcePosition[0] = - area.left;
            //and the part right of it, when the area is wider than the base
            if (area.right > width)
                overlapParam[0] = width;
        }
        else
        {
            //clip the part right of the base
            if (area.right > width)
                overlapParam[0] = width - area.left;
        }

        if (area.top < 0)
        {
            //clip the part above the base
            overlapParam[1] = area.height() + area.top;
            overlapOffset[1] = 0;
            sourcePosition[1] = - area.top;
            //and the part below it, when the area is taller than the base
            if (area.bottom > height)
                overlapParam[1] = height;
        }
        else
        {
            //clip the part below the base
           if (area.bottom > height)
               overlapParam[1] = height - area.top;
        }

    }

}
