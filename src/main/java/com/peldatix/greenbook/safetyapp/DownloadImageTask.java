package com.peldatix.greenbook.safetyapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;

import com.peldatix.greenbook.safetyapp.data_manager.PreferencesHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the company logo off the main thread, shows it and caches it as Base64, which
 * MainActivity reads first on its next start.
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
    private final ImageView imageView;
    private final PreferencesHelper preferencesHelper;

    public DownloadImageTask(ImageView imageView, Context context) {
        this.imageView = imageView;
        this.preferencesHelper = new PreferencesHelper(context);
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try (InputStream in = new URL(urls[0]).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.d("Error.Response", e.toString());
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // Nothing is cached when the download or decoding failed, so the next start tries again.
        if (bitmap == null) {
            return;
        }
        imageView.setImageBitmap(bitmap);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        preferencesHelper.setImageBitmapLogo(Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT));
    }
}
