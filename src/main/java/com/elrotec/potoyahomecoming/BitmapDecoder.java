package com.elrotec.potoyahomecoming;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Utility class for loading bitmap resources of arbitrary size.
 *
 * <p>The standard {@link android.graphics.BitmapFactory#decodeResource} call
 * loads the full-resolution bitmap into memory, which can cause
 * {@code OutOfMemoryError} with large images.  The {@code inSampleSize}
 * option used here has the decoder sub-sample the image during decoding so
 * the resulting bitmap is smaller.
 *
 * <p>Usage example:
 * <pre>
 *   Bitmap b = BitmapDecoder.decodeSampledResource(getResources(),
 *           R.drawable.my_image, 200, 200);
 * </pre>
 */
class BitmapDecoder {
    /**
     * Calculates the largest inSampleSize value that is a power of two and keeps
     * both the width and height larger than (or equal to) the requested values.
     *
     * <p>A larger sample size means fewer pixels are decoded, reducing memory use
     * at the cost of quality.
     *
     * @param options   the {@link android.graphics.BitmapFactory.Options} that
     *                  already carry the raw bitmap dimensions from
     *                  {@code inJustDecodeBounds} mode
     * @param reqWidth  the desired width in pixels
     * @param reqHeight the desired height in pixels
     * @return the computed inSampleSize
     */
    private static int computeSampleSize(BitmapFactory.Options options,
                                         int reqWidth, int reqHeight) {
        // Full-resolution dimensions as read from the resource headers.
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image no larger than the request in both dimensions keeps a sample size of 1.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Keep doubling the sample size while both halved dimensions still
            // reach the requested size, so the decoded image is never smaller
            // than the target.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                // Example: 4000×3000 requested at 500×500 gives halves of 2000×1500. Size 2 gives
                // 1000×750, size 4 gives 500×375, which fails the height check, so the result is 4
                // and decodes to 1000×750.
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Loads a bitmap from a resource ID, sub-sampling it as much as possible
     * while keeping it at least {@code reqWidth} × {@code reqHeight}.
     *
     * <p>The method uses a two-pass strategy:
     * <ol>
     *   <li><b>Pass 1 – bounds only:</b> {@link BitmapFactory.Options#inJustDecodeBounds}
     *       is {@code true} so the decoder reads only the image header and
     *       returns dimension information without allocating any pixel buffer.</li>
     *   <li><b>Pass 2 – full decode:</b> {@link BitmapFactory.Options#inSampleSize}
     *       is set and {@code inJustDecodeBounds} is reset to {@code false}, so the
     *       decoder produces the sub-sampled bitmap.</li>
     * </ol>
     *
     * @param res       Resources instance used to access the resource bytes
     * @param resId     resource ID of the bitmap to load
     * @param reqWidth  desired width of the returned bitmap in pixels
     * @param reqHeight desired height of the returned bitmap in pixels
     * @return a sub-sampled {@link android.graphics.Bitmap}, or null if the
     *         resource could not be decoded
     */
    public static Bitmap decodeSampledResource(Resources res, int resId,
                                               int reqWidth, int reqHeight) {

        // Pass 1: decode bounds only — no pixel data allocated.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // In bounds mode this returns no bitmap; it only fills outWidth and outHeight in options.
        BitmapFactory.decodeResource(res, resId, options);

        // Calculate the largest power-of-two sample size that still produces a
        // bitmap at least as large as the target dimensions.
        options.inSampleSize = computeSampleSize(options, reqWidth, reqHeight);

        // Pass 2: reset flag and decode at the computed sample size.
        options.inJustDecodeBounds = false;
        // This needs inJustDecodeBounds set back to false above; otherwise it would again return
        // no bitmap.
        return BitmapFactory.decodeResource(res, resId, options);
    }
}
