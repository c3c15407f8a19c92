/*
 * Stand-in for the photo picker library: it opens the system's image picker for the request
 * code given (several images when more than one may be chosen) and gives back the chosen
 * files' paths, no more than the number allowed.
 */
package com.csycc.androidphotoselector;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class PhotoSelector {

    public interface ImageLoader {
        void loadImage(Context context, ImageView imageView, String imagePath);
    }

    private static ImageLoader imageLoader;
    private static String cameraFilePath;
    private static Context appContext;
    private static int maxCount = 1;

    public static void init(ImageLoader loader) {
        imageLoader = loader;
    }

    public static void setCameraFilePath(String path) {
        cameraFilePath = path;
    }

    public static void startSelector(Activity activity, int requestCode, int maxSelectCount) {
        appContext = activity.getApplicationContext();
        maxCount = maxSelectCount;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxSelectCount > 1);
        activity.startActivityForResult(intent, requestCode);
    }

    public static ArrayList<String> getPhotoPathListFromIntentData(Intent data) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                uris.add(clipData.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        ArrayList<String> paths = new ArrayList<String>();
        for (Uri uri : uris) {
            if (paths.size() < maxCount) {
                String path = toPath(uri);
                if (path != null) {
                    paths.add(path);
                }
            }
        }
        return paths;
    }

    /** a file:// Uri is its path; other content is copied into the cache folder */
    private static String toPath(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try {
            File file = new File(appContext.getCacheDir(), "pick_" + System.currentTimeMillis() + "_" + uri.getLastPathSegment());
            InputStream in = appContext.getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            out.close();
            return file.getPath();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
