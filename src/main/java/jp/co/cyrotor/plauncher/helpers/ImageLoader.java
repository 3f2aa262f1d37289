package jp.co.cyrotor.plauncher.helpers;

import android.content.Context;
import android.widget.ImageView;

/**
 * 画像 ローダー (Skeleton: filled in by the launcher work.)
 */
public final class ImageLoader {
    public static void loadImage(Context context, Dictionary imageCache, ImageView imageView, String url) {
    }
}
