/*
 * Shows the image for a URL in an ImageView. It looks first in the in-memory Dictionary, then in
 * the copy Util.loadImage returns, and only then downloads on a new thread. A downloaded image is
 * saved with Util.saveImage and then, on the main thread, put into the memory cache and the view.
 */
package jp.co.cyrotor.plauncher.helpers;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * 画像 ローダー: メモリ キャッシュ、ファイル キャッシュ (Util)、なければ別スレッドでダウンロードして両方に保存
 */
public final class ImageLoader {
    public static void loadImage(final Context context, final Dictionary imageCache, final ImageView imageView, final String url) {
        if (StringUtil.isEmpty(url)) {
            return;
        }
        Drawable drawable = (Drawable) imageCache.getObject(url);
        if (drawable == null) {
            drawable = Util.loadImage(context, url);
        }
        // A hit from either source is written back to the memory cache, so an image first found
        // through Util.loadImage is found in memory the next time.
        if (drawable != null) {
            imageCache.setData(url, drawable);
            imageView.setImageDrawable(drawable);
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                try {
                    InputStream input = new URL(url).openStream();
                    final BitmapDrawable image = new BitmapDrawable(context.getResources(), input);
                    input.close();
                    // Bytes that don't decode give a null bitmap, and the load then ends with
                    // nothing shown, saved or logged.
                    if (image.getBitmap() == null) {
                        return;
                    }
                    Util.saveImage(context, url, image);
                    // The cache write and the view update are posted to the main looper, because
                    // the view may only be touched on that thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            imageCache.setData(url, image);
                            imageView.setImageDrawable(image);
                        }
                    });
                } catch (Throwable t) {
                    // Any failure here, such as a malformed URL or a network error, is logged and
                    // leaves the view as it was.
                    Logger.error(context, "ImageLoader.loadImage", t);
                }
            }
        }).start();
    }
}
