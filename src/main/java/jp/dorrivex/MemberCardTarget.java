/*
 * A Picasso target that converts the loaded bitmap into Base64 PNG text and hands it to the
 * listener. The image is stretched to the screen width at a fixed height.
 */
package jp.dorrivex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.ByteArrayOutputStream;

public class MemberCardTarget implements Target {

    private final Activity mActivity;

    private final MemberCardHelper.OnDownloadListener mListener;

    public MemberCardTarget(Activity activity, MemberCardHelper.OnDownloadListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    @Override
    public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {

        DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // A 1080-pixel-wide screen gives a 1080×100 bitmap whatever the original aspect ratio.
        // Filtering is off, so pixels are not smoothed.
        Bitmap resizeBitmap = Bitmap.createScaledBitmap(bitmap, metrics.widthPixels, 100, false);

        resizeBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] binary = baos.toByteArray();

        // DEFAULT inserts line breaks into the output, and this text is placed directly into the
        // data URI.
        String data = Base64.encodeToString(binary, Base64.DEFAULT);

        if (mListener != null) {
            mListener.onComplete(data);
        }
    }

    /**
     * Left empty, so the listener is never called when a download fails.
     */
    @Override
    public void onBitmapFailed(Drawable errorDrawable) {

    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {

    }
}
