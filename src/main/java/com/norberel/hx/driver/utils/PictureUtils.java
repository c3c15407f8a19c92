/*
 * Builds, shrinks and locates photo files on the device. Photos go in a sitephoto or picphoto
 * folder under app-specific external storage, or under internal storage when external storage is
 * unavailable. compressPhoto chains getSmallBitmap, which decodes at a reduced sample size, with
 * compressImage, which lowers JPEG quality until the data fits about 100 KB, then writes an
 * s_-prefixed copy into the chosen folder. Other helpers Base64-encode a shrunk image, ask the
 * media scanner to index a file, and turn a content Uri into a file path.
 */
package com.norberel.hx.driver.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;

public class PictureUtils {

        public static File createImageFile(int order, Context context) {
            // Create an image file name
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            String timeStamp = sdf.format(System.currentTimeMillis());
            // The leading unary plus keeps order an int, which concatenation turns into digits, so
            // order 3 gives 3order, then the 14-digit stamp, then .jpg; two calls with the same
            // order in the same second yield the same name.
            String imageFileName = +order + "order" + timeStamp + ".jpg";
            return new File(getSiteDir(context), imageFileName);
        }

        /**
         * 获取站点照片存储路径
         */
        @SuppressLint("NewApi")
        public
        static File getSiteDir(Context context) {
            File dir = null;
            // External storage is chosen when it is mounted or is not removable; otherwise the
            // folder falls back to the app's internal files directory.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                    || !Environment.isExternalStorageRemovable()) {

    /* storage/emulated/0/android/data/<application package>/file */
                dir = context.getExternalFilesDir("sitephoto");
            } else {

                dir = new File(context.getFilesDir(), "sitephoto");
            }
            if (!dir.exists()) {
                dir.mkdirs();
            }
            return dir;
        }

    /**
     * 获取选择照片存储路径
     */
        @SuppressLint("NewApi")
        public static File getPicDir(Context context) {
            File dir = null;
            // Same storage choice as getSiteDir but with the picphoto folder, which compressPhoto
            // uses when isPhotoSelect is true.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                    || !Environment.isExternalStorageRemovable()) {
    /* storage/emulated/0/android/data/<package name>/files/ */
                dir = context.getExternalFilesDir("picphoto");
            } else {

                dir = new File(context.getFilesDir(), "picphoto");
            }

            if (!dir.exists()) {
                dir.mkdirs();
            }
            return dir;
        }


        /**
         * 图片压缩后保存，返回新图片路径
         */
        public static String compressPhoto(String imagePath, Context context,boolean isPhotoSelect) throws IOException {
            File oldfile = new File(imagePath);

    /* 首先压缩分辨率 */
            Bitmap bm_Small = getSmallBitmap(imagePath);
            if (bm_Small == null) {
                // Not a picture the decoder can read.
                throw new IOException("cannot decode " + imagePath);
            }

    /* 其次压缩尺寸 */
            Bitmap bm_ComPress = compressImage(bm_Small);

            File newPath;

            // The copy keeps the source name with an s_ prefix, so a.jpg becomes s_a.jpg, and an
            // existing file of that name is overwritten.
            if (isPhotoSelect) {
                newPath = new File(getPicDir(context), "s_" + oldfile.getName());
            } else {
                newPath = new File(getSiteDir(context), "s_" + oldfile.getName());
            }
            FileOutputStream fos = new FileOutputStream(newPath.getPath());
            // The bitmap from compressImage is encoded once more, at quality 80, so the bytes on
            // disk are not the ones measured there.
            bm_ComPress.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.close();
            return newPath.getPath();
        }


        /**
         * 图片质量压缩
         */
        public static Bitmap compressImage(Bitmap image) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, 100, baos);//质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中

            int options = 100;
            // The first pass of the loop repeats quality 100, and each later pass is 10 lower
            // (100, 100, 90, 80 and so on) until the size in whole kilobytes, by integer division,
            // is 100 or less, so up to 103,423 bytes passes.
            while (baos.toByteArray().length / 1024 > 100) {    //循环判断如果压缩后图片是否大于100kb,大于继续压缩
                baos.reset();//重置baos即清空baos
                image.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中
                options -= 10;//每次都减少10
            }
            ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());//把压缩后的数据baos存放到ByteArrayInputStream中
            return BitmapFactory.decodeStream(isBm, null, null);//把ByteArrayInputStream数据生成图片
        }

        public static String bitmapToString(String filePath) {
            Bitmap bm = getSmallBitmap(filePath);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Base64.DEFAULT wraps its output with line breaks, so callers get multi-line text
            // holding a quality-40 JPEG of the shrunk image.
            bm.compress(Bitmap.CompressFormat.JPEG, 40, baos);
            byte[] b = baos.toByteArray();
            return Base64.encodeToString(b, Base64.DEFAULT);
        }

        /**
         * 按比例缩放图片
         *
         * @return 新的bitmap
         */
        public static Bitmap getSmallBitmap(String filePath) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, this pass only fills outWidth and outHeight and
            // allocates no pixels, giving calculateInSampleSize the real dimensions.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);

    /* 为了缩小，这里取宽360，高600 */
            options.inSampleSize = calculateInSampleSize(options, 360, 600);

    /*
     * 此属性和 options.inJustDecodeBounds 一起 按比例 从内存中读出图片数据 当options.inJustDecodeBounds
     * 设为false的时候得到图片
     */
            options.inJustDecodeBounds = false;
            // RGB_565 stores 2 bytes per pixel with no alpha; the result is null when the file
            // cannot be decoded, which compressPhoto checks.
            options.inPreferredConfig = Bitmap.Config.RGB_565;// 设置解码方式
            return BitmapFactory.decodeFile(filePath, options);
        }

        /**
         * 计算出所需要压缩的大小
         */
        private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
            int w = 0;
            int h = 0;
            // Sizes are normalised so w is the longer side and h the shorter one, so portrait and
            // landscape photos of equal size scale alike.
            if (options.outWidth > options.outHeight) {
                w = options.outWidth;
                h = options.outHeight;
            } else {
                w = options.outHeight;
                h = options.outWidth;
            }
            int inSampleSize = 1;

            // The longer side is measured against 600 and the shorter against 360, and the smaller
            // rounded ratio wins: 4000x3000 gives round(6.67)=7 and round(8.33)=8, so 7; a 500x300
            // image stays at 1.
            if (w > reqHeight || h > reqWidth) {
                final int heightRatio = Math.round((float) w / (float) reqHeight);
                final int widthRatio = Math.round((float) h / (float) reqWidth);
                if (heightRatio < widthRatio) {
                    inSampleSize = heightRatio;
                } else {
                    inSampleSize = widthRatio;
                }
            }
            MyLog.e("等比压缩比例==" + inSampleSize);
            return inSampleSize;
        }

        public static void galleryAddPic(Context context, File path) {

            // Broadcasting ACTION_MEDIA_SCANNER_SCAN_FILE with a file Uri asks the media scanner
            // to index that one file.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

            Uri contentUri = Uri.fromFile(path);
            mediaScanIntent.setData(contentUri);
            context.sendBroadcast(mediaScanIntent);
        }

        public static String getRealPathFromUri(Context con, Uri contentUri) {
            Cursor cursor = null;
            String resultPath = contentUri.getPath();
            String imageurl = contentUri.toString();
            MyLog.e("imageurl_url.getpath" + resultPath);
            MyLog.e("imageurl==1.2==" + imageurl);
            // A Uri path ending in an image extension is returned unchanged as a file path; the
            // check is case-sensitive, so .JPG goes through the query.
            if (!(resultPath.endsWith(".jpg") || resultPath.endsWith(".bmp") || resultPath.endsWith(".jpeg") || resultPath.endsWith(".png"))) {
                try {
                    String[] proj = {MediaStore.Images.Media.DATA};
                    // Reads the MediaStore DATA column for the Uri; a null cursor, no row or any
                    // exception yields an empty string, and the finally block closes any cursor
                    // that was opened.
                    cursor = con.getContentResolver().query(contentUri, proj, null, null, null);
                    if (cursor == null) {
                        return "";
                    } else {
                        if (cursor.moveToFirst()) {
                            resultPath = cursor.getString(0);
                        } else {
                            resultPath = "";
                        }
                    }
                } catch (Exception e) {
                    Log.w("resolvepic", e.getMessage());
                    resultPath = "";
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return resultPath;
            } else {
                return resultPath;
            }
        }

}
