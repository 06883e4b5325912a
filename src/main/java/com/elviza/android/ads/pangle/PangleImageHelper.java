/*
 * Starts a DownloadBitmapTask for an image URL and puts the result into the given ImageView when
 * the task posts it. A URL that fails to parse is logged and leaves the view unchanged, while a
 * failed download hands the view a null bitmap.
 */
package com.elviza.android.ads.pangle;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.elviza.android.ads.AsyncTask;
import com.elviza.android.ads.ChocolateLogger;

import java.net.URL;

class PangleImageHelper {

    public static final String TAG = "PangleMediatorIMG";

    public static void loadImage(Context context, String imgUrl, ImageView imageView) {
        try {

            AsyncTask<URL, Bitmap> task = new DownloadBitmapTask(context) {
                @Override
                public void onPostExecute(Bitmap bitmap) {
                    ChocolateLogger.i(TAG, "imageView.setImageBitmap(result) " + bitmap);
                    imageView.setImageBitmap(bitmap);
                }
            };
            task.execute(new URL(imgUrl));

        } catch (Exception e) {
            ChocolateLogger.e(TAG, "", e);
        }
    }
}
