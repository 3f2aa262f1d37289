package jp.co.cyrotor.plauncher.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import jp.co.cyrotor.plauncher.Launcher;

/**
 * ファイル、キャッシュ、イメージのユーティリティ
 */
public final class Util {
    /**
     * メディアを確認します
     * 
     * @param context コンテキスト
     * @return メディアが存在する場合は true、それ以外は false
     */
    public static boolean isMediaAvailable(Context context) {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }
    /**
     * 外部ストレージ パス
     * 
     * @param context コンテキスト
     * @return ストレージ パス
     */
    public static String getExternalStoragePath(Context context) {
        // This path is relative to the external storage root, and mkdirs creates it on every call.
        String filePath = "Android/data/" + context.getPackageName() + "/";
        File file = new File(Environment.getExternalStorageDirectory(), filePath);
        file.mkdirs();
        filePath = file.getAbsolutePath() + "/";
        return filePath;
    }
    /**
     * キャッシュ パスを取得します
     * 
     * @param context コンテキスト
     * @return キャッシュ パス
     */
    public static String getCachePath(Context context) {
        // Because of the "/cache/" suffix, removeCache deletes only this subfolder and leaves the
        // rest of getCacheDir().
        String filePath = context.getCacheDir().getAbsolutePath() + "/cache/";
        File file = new File(filePath);
        file.mkdirs();
        filePath = file.getAbsolutePath() + "/";
        return filePath;
    }

    /**
     * ログ ファイルへのパスを取得します
     * 
     * @param context コンテキスト
     * @return ログ ファイルへのパス
     */
    public static String getLogPath(Context context) {
        String filePath = "Android/data/" + context.getPackageName() + "/logs/";
        File file = new File(Environment.getExternalStorageDirectory(), filePath);
        file.mkdirs();
        filePath = file.getAbsolutePath() + "/";
        return filePath;
    }
    /**
     * ファイル/フォルダを削除します
     * 
     * @param file ファイル
     */
    public static void deleteFilePath(File file) {
        if (file.isDirectory()) {
            // listFiles returns null if the folder cannot be read, and the loop then throws
            // NullPointerException. Children are deleted first because delete() fails on a folder
            // that is not empty.
            File[] children = file.listFiles();
            for (int i = 0; i < children.length; i++) {
                deleteFilePath(children[i]);
            } 
        }
        file.delete();
    }
    /**
     * 既存のファイル / キャッシュのディレクトリを削除します。
     * 
     * @param context コンテキスト
     */
    public static void removeCache(Context context) {
        File file = new File(getCachePath(context));
        deleteFilePath(file);
    }
    /**
     * XML ファイルを保存するためにパスに作成します
     * 
     * @param context コンテキスト
     * @return XML ファイルのパス
     */
    public static String getXmlFilePath(Context context) {
        return getCachePath(context) + "applist.xml";
    }
    /**
     * キャッシュ ファイルのリモート ファイル名から名前の取得
     * 
     * @param context コンテキスト
     * @param cacheName ファイル名をキャッシュ
     * @return キャッシュ パス
     */
    public static String getImageCacheFile(Context context, String cacheName) {
        return getCachePath(context) + cacheName.replace("http://", "").replace("/", "_").replace(".", "_");
    }
    /**
     * XML キャッシュ ファイルを確認してください
     * 
     * @param context コンテキスト
     * @return ファイルが存在する場合は true、それ以外は false
     */
    public static boolean isXmlExists(Context context) {
        return new File(getXmlFilePath(context)).exists();
    }
    /**
     * XML ファイルは辞書形式でキャッシュ内に保存
     * 
     * @param context コンテキスト
     * @param data 辞書のデータは、XML ファイルのキャッシュ内に保存する
     * @return ファイル保存時 true、それ以外は false
     */
    public static boolean saveXml(Context context, Dictionary data) {
        if (data != null) {
            try{
                // The Dictionary is saved with Java serialization, even though the file is named
                // .xml.
                ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(getXmlFilePath(context)));
                try {
                    oos.writeObject(data);
                } finally {
                    oos.close();
                }
                return true;
            } catch(Throwable t) {
                Logger.error(context, "Util.saveXml", t);
            }
        }
        return false;
    }
    /**
     * キャッシュから XML ファイルをロード
     * 
     * @param context コンテキスト
     * @return 辞書のデータ
     */
    public static Dictionary loadXml(Context context) {
        Dictionary data = null;
        try {
            ObjectInputStream ois = new ObjectInputStream(new FileInputStream(getXmlFilePath(context)));
            try {
                data = (Dictionary) ois.readObject();
            } finally {
                ois.close();
            }
        } catch(Throwable t) {
            Logger.error(context, "Util.loadXml", t);
        }
        return data;
    }
    /**
     * 内部キャッシュに Drawable イメージを保存
     * 
     * @param context コンテキスト
     * @param name イメージの名前
     * @param drawable イメージを保存する
     * @return 成功した場合は True、それ以外は false です
     */
    public static boolean saveImage(Context context, String name, Drawable drawable) {
        if (drawable != null && name != null) {
            try {
                // Only a BitmapDrawable can be saved; any other Drawable throws
                // ClassCastException before the file is opened, which is logged and returns false.
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                FileOutputStream fos = new FileOutputStream(getImageCacheFile(context, name));
                // PNG is lossless, so the quality value 100 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
                return true;
            } catch (Throwable t) {
                Logger.error(context, "Util.saveImage", t);
            }
        }
        return false;
    }
    /**
     * 内部キャッシュから Drawable イメージをロード
     * 
     * @param context コンテキスト
     * @param name イメージの名前
     * @return イメージ オブジェクト
     */
    public static Drawable loadImage(Context context, String name) {
        Drawable drawable = null;
        if (name != null) {
            try {
                FileInputStream fis = new FileInputStream(getImageCacheFile(context, name));
                // If the file is missing, the FileInputStream throws, and the method logs the
                // error and returns null.
                drawable = new BitmapDrawable(fis);
                fis.close();
            } catch(Throwable t) {
                Logger.error(context, "Util.loadImage", t);
            }
        }
        return drawable;
    }
    /**
     * パスからビットマップをロードします
     * 
     * @param path ファイル パス
     * @return イメージ オブジェクト
     */
    public static Drawable loadBitmap(String path) {
        // path is resolved relative to the Launcher class's package in the classpath resources,
        // not in res/.
        return new BitmapDrawable(Launcher.class.getResourceAsStream(path));
    }
    /**
     * 通常・押下・無効の各状態のイメージからボタン用の Drawable を作成
     * 
     * @param path ファイル パス
     * @return 状態リスト Drawable
     */
    public static StateListDrawable loadBitmapButton(String path) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        // The states are matched in order, so the disabled entry must come before the plain
        // enabled entry, or the enabled one would always win.
        stateListDrawable.addState(new int[] {-android.R.attr.state_enabled}, Util.loadBitmap(path.replace(".png", "_disable.png")));
        stateListDrawable.addState(new int[] {android.R.attr.state_pressed, android.R.attr.state_enabled}, 
                Util.loadBitmap(path.replace(".png", "_on.png")));
        stateListDrawable.addState(new int[] {android.R.attr.state_enabled}, Util.loadBitmap(path));
        return stateListDrawable;
    }
    /**
     * 特定の長さ (ミリ秒共通単位時間) のため現在のスレッドを停止
     * 
     * @param milliseconds スレッドの停止のための時間待機。ミリ秒としての値
     */
    public static void sleep(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (Throwable t) {
            // エラーを無視 
        }
    }
}
