/*
 * Loads, caches and generates bitmaps for the app's views. Column images are cached as PNGs named
 * "column" plus the URL's hashCode in the column image folder. getBitmapByUrl, getBitmapByLocal
 * and saveBitmap all use that naming, so each finds what the others wrote. Network loads either
 * block the caller or, through setImageByUrl, run in an AsyncTask that sets the ImageView when
 * done. The class also draws QR codes with ZXing, downloads the QR image and the launch image to
 * fixed folders, and recolours bitmaps through a colour matrix.
 */
package com.mellario.webapp.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.mellario.webapp.network.WaNetworkManager;
import com.mellario.webapp.preference.PreferencesManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

public class BitmapUtils {

    static final int PLANAR_WIDTH = 150;
    /**
     * Size requested from ZXing for QR codes; the height works out to 200 - 40 = 160.
     */
    static final int PLANAR_HEIGHT = 200 - 40;// 码边值

    /** 从本地按图片的url地址取得Bitmap */

    public static Bitmap getBitmapByLocal(String imgUrl) {
        Bitmap bitmap = null;
        // The cache name comes from String.hashCode, and decodeFile gives null when nothing is
        // cached for this URL.
        int hash = imgUrl.hashCode();
        String storePath = IOUtils.getColumnImgFolder().getAbsolutePath()
                + "/column" + hash + ".png";
        try {
            bitmap = BitmapFactory.decodeFile(storePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /** 将Bitmap转换为byte[]，needRecycle为true时同时回收Bitmap资源 */
    public static byte[] bmpToByteArray(final Bitmap bmp, String type,
            boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Any type other than "png" is written as JPEG, at quality 100 in both cases.
        if ("png".equals(type)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        } else {
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
        }
        // Recycled only after compress has copied the pixels into the stream; the caller must not
        // use bmp afterwards.
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static Bitmap getBitmapByUrl(String imgUrl, int type, int size,
            Context context) {
        // Type 0 ignores imgUrl and fetches the QR image URL from preferences with no network
        // check. Type 2 fetches imgUrl only when mobile or Wi-Fi is connected. Any other type also
        // shrinks and caches the image and falls back to the cache. Failures are printed and give
        // null.
        Bitmap bitmap = null;

        Matrix matrix = new Matrix();

        if (type == 0) {
            String qrCodeUrl = PreferencesManager.getDimensionalUrl();
            try (InputStream is = new URL(qrCodeUrl).openStream()) {
                bitmap = BitmapFactory.decodeStream(is);

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else if (type == 2) {
            try {
                if (WaNetworkManager.isMobileConnected(context)
                        || WaNetworkManager.isWifiConnected(context)) {
                    try (InputStream is = new URL(imgUrl).openStream()) {
                        bitmap = BitmapFactory.decodeStream(is);
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            try {
                try {
                    if (WaNetworkManager.isMobileConnected(context)
                            || WaNetworkManager.isWifiConnected(context)) {
                        try (InputStream is = new URL(imgUrl).openStream()) {
                            bitmap = BitmapFactory.decodeStream(is);
                        }

                        // Scaling and caching happen only for a positive size; size is not used
                        // beyond this check.
                        if (size > 0 && bitmap != null) {

                            // Each side is scaled to 28 px separately, so the aspect ratio is not
                            // kept: a 56x112 image gets sx 0.5 and sy 0.25 and ends as 28x28.
                            // Images within 28x28 are left as they are.
                            if (bitmap.getWidth() > 28 || bitmap.getHeight() > 28) {
                                // 计算缩放比例
                                float sx = ((float) 28 / bitmap.getWidth());
                                float sy = ((float) 28 / bitmap.getHeight());
                                // 取得想要缩放的matrix参数
                                matrix.postScale(sx, sy);

                                // 得到新的图片
                                bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                                        bitmap.getWidth(), bitmap.getHeight(),
                                        matrix, true);
                            }
                            // saveBitmap downloads imgUrl a second time, so the cache holds the
                            // full-size image, not the scaled one.
                            saveBitmap(imgUrl);
                        }
                    }

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } finally {
                // 网络取不到时从本地缓存读取
                if (bitmap == null) {
                    // Runs in finally, so an I/O error or no network still falls back to the
                    // cached file with the matching name.
                    File[] files = new File(IOUtils.getColumnImgFolder()
                            .getAbsolutePath()).listFiles();
                    int hash = imgUrl.hashCode();
                    for (File file : files) {
                        if (file.getName().equals("column" + hash + ".png")) {
                            bitmap = BitmapFactory.decodeFile(file.getPath());
                            break;
                        }
                    }
                }
            }

        }
        return bitmap;
    }

    /**
     * Fetches imgUrl and writes it as a PNG named column<hash>.png; PNG ignores the quality value
     * of 90. Errors are printed and nothing is written.
     */
    public static void saveBitmap(String imgUrl) {
        Bitmap bitmap = null;
        File path = IOUtils.getColumnImgFolder();
        int hash = imgUrl.hashCode();
        File file = new File(path, "column" + hash + ".png");
        FileOutputStream fOut = null;

        try (InputStream is = new URL(imgUrl).openStream()) {
            bitmap = BitmapFactory.decodeStream(is);
            fOut = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Writing needs both a decoded image and an opened file.
        if (bitmap != null && fOut != null) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fOut);
        }
        if (fOut != null) {
            try {
                fOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** 根据url设置ImageView的Bitmap */
    public static void setImageByUrl(ImageView imageView, String imgUrl,
            int type) {

        // The download runs off the UI thread. The ImageView is set later only if decoding
        // succeeds, so a failure leaves its current image.
        String imageUrl = imgUrl;
        // 如果是二维码
        if (type == 0) {
            imageUrl = PreferencesManager.getDimensionalUrl();
        }

        DownloadImageTask task = new DownloadImageTask();
        task.setImageView(imageView);
        task.execute(imageUrl);

    }

    // 异步加载图片类
    public static class DownloadImageTask extends
            AsyncTask<String, Integer, Bitmap> {

        /**
         * Set in doInBackground and closed there after decoding.
         */
        private InputStream mInputStream = null;
        private ImageView mImageView;

        public void setImageView(ImageView imageView) {
            mImageView = imageView;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the UI thread; a null bitmap leaves the view unchanged.
            if (result != null) {
                if (mImageView != null) {
                    mImageView.setImageBitmap(result);
                }
            }
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            // Any error, including a malformed URL, yields null.
            Bitmap resultBitmap = null;
            try {
                mInputStream = new URL(params[0]).openStream();
                if (mInputStream != null) {
                    resultBitmap = BitmapFactory.decodeStream(mInputStream);
                    mInputStream.close();
                }
            } catch (Exception e) {
                // do nothing
            }
            return resultBitmap;
        }

    }

    /**
     * Asks ZXing for a PLANAR_WIDTH x PLANAR_HEIGHT QR matrix with a one-module margin. It returns
     * null when encoding throws WriterException.
     */
    public static Bitmap encodeUri(String uri) {
        Bitmap bitmap = null;
        // 用于设置二维码的参数
        Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
        // 设置QR二维码边界空白大小
        hints.put(EncodeHintType.MARGIN, 1);
        try {
            BitMatrix bitMatrix = new MultiFormatWriter().encode(uri,
                    BarcodeFormat.QR_CODE, PLANAR_WIDTH, PLANAR_HEIGHT, hints);

            // The bitmap takes the matrix's own size rather than the requested constants.
            int nWidth = bitMatrix.getWidth();
            int nHeight = bitMatrix.getHeight();

            // Pixels are row-major: module (x, y) goes to data[y * nWidth + x], opaque black for
            // set modules and opaque white otherwise.
            int[] data = new int[nWidth * nHeight];
            for (int y = 0; y < nHeight; y++) {
                for (int x = 0; x < nWidth; x++) {
                    // 有码点填黑色，否则填白色
                    if (bitMatrix.get(x, y)) {
                        data[y * nWidth + x] = 0xff000000;
                    } else {
                        data[y * nWidth + x] = 0xffffffff;
                    }
                }
            }

            bitmap = Bitmap.createBitmap(nWidth, nHeight,
                    Bitmap.Config.ARGB_8888);
            bitmap.setPixels(data, 0, nWidth, 0, 0, nWidth, nHeight);

        } catch (WriterException e) {
            bitmap = null;

        }
        return bitmap;
    }

    /**
     * Downloads the QR image only when dimensional.png is absent; an existing file's path is
     * returned without checking its content.
     */
    public static String getApkUrlImgPath() {
        File path = IOUtils.getPackageDimensionalFolder();
        File file = new File(path, "dimensional.png");
        if (!file.exists()) {
            try {
                file.createNewFile();

                String qrCodeUrl = PreferencesManager.getDimensionalUrl();

                Bitmap bitmap;
                try (InputStream is = new URL(qrCodeUrl).openStream()) {
                    bitmap = BitmapFactory.decodeStream(is);
                }

                // No image: the empty file made above goes, so a later call tries again.
                if (bitmap == null) {
                    file.delete();
                    return "";
                }

                // 创建一个字节数组输出流
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // 设置位图的压缩格式，质量为100%，并放入字节数组输出流中
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                // 将字节数组输出流转化为字节数组byte[]
                byte[] bitmapdata = bos.toByteArray();

                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(bitmapdata);
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // On a failed download or write, the file is removed so a later call starts over.
                file.delete();
            } catch (IOException e) {
                e.printStackTrace();
                file.delete();
            }
        }
        return file.getAbsolutePath();
    }

    // 保存启动页地址图片
    public static String getImgLoadingPath(String url) {
        // Downloads url into the loading-image folder under the name after its last slash,
        // replacing any earlier file. Returns the absolute path, or null on failure.
        File path;
        int lastSlash = url.lastIndexOf("/");
        String loadingStartName = url.substring(lastSlash + 1, url.length());

        String imgUrl = null;

        path = IOUtils.getImgLoadingFolder();
        File file = new File(path, loadingStartName);
        // Rejects names that leave the folder or name the folder itself: a URL ending in "/" gives
        // an empty name that resolves to the folder, and ".." resolves to its parent.
        if (!isInsideFolder(path, file)) {
            return null;
        }

        // Always downloads again; an old copy is deleted first.
        if (file.exists()) {
            file.delete();
        }

        // 把图片文件保存
        try {
            file.createNewFile();
            try (InputStream is = new URL(url).openStream();
                    FileOutputStream fos = new FileOutputStream(file)) {
                int len = 0;
                // Copied raw in 50 KB chunks, so the file keeps the server's bytes and format.
                byte[] buffer = new byte[1024 * 50];// 50k
                while ((len = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                }
            }

            imgUrl = file.getAbsolutePath();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return imgUrl;
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first, and the target must
     * sit strictly below folder. For example, folder /a/img accepts /a/img/x.png but rejects
     * /a/img and /a/imgs/x.png.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base
                    + File.separator;
            return target.startsWith(prefix) && target.length() > prefix.length();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Draws originalBitmap through a colour matrix into a new bitmap of the same size and config.
     * Each RGB row holds only a constant, so every pixel becomes one flat colour while alpha
     * follows the source. Colortype 1 gives 124,177,47 at full source alpha, and colortype 0 gives
     * 128,138,135 at 0.9 times the source alpha.
     */
    public static Bitmap changecolor(Bitmap originalBitmap, int colortype) {
        Bitmap returnBitmap = null;
        Paint paint = new Paint();

        // A null input returns null before any bitmap is made.
        if (originalBitmap == null) {
            return null;
        }

        int width = originalBitmap.getWidth();
        int height = originalBitmap.getHeight();
        Bitmap.Config bitmapConfig = originalBitmap.getConfig();
        int r = 124;
        int g = 177;
        int b = 47;

        float[] src = { 0, 0, 0, 0, r, 0, 0, 0, 0, g, 0, 0, 0, 0, b, 0, 0, 0,
                1, 0 };

        int grayR = 128;
        int grayG = 138;
        int grayB = 135;
        float grayAlpha = 0.9f;
        float[] srcL = { 0, 0, 0, 0, grayR, 0, 0, 0, 0, grayG, 0, 0, 0, 0, grayB, 0, 0, 0,
                grayAlpha, 0 };

        float[] matrix = null;

        // 创建一个相同尺寸的可变的位图区,用于绘制调色后的图片
        returnBitmap = Bitmap.createBitmap(width, height, bitmapConfig);

        Canvas canvas = new Canvas(returnBitmap);

        if (colortype == 1) {
            matrix = src;
        } else if (colortype == 0) {
            matrix = srcL;
        }

        paint.setColorFilter(new ColorMatrixColorFilter(matrix));

        // An identity Matrix draws the source at the origin unscaled, so only the paint's filter
        // changes it.
        canvas.drawBitmap(originalBitmap, new Matrix(), paint);

        return returnBitmap;
    }
}
