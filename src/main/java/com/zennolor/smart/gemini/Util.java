/*
 * Static helpers for an Android app that check device capabilities (an installed NFC process, an
 * enabled NFC adapter, the active network type, whether Wi-Fi is switched on), scale and compress
 * bitmaps, and convert between byte arrays, hex strings and ints. Each method is independent and
 * keeps no state between calls, except that getResizeBitmap decodes a file at reduced resolution
 * and then asks getFitScale for a single uniform scale factor. The byte helpers are big-endian and
 * treat bytes as unsigned, so convertIntToByteArray and convertByteArrayToInt invert each other
 * for one- and two-byte values.
 */
package com.zennolor.smart.gemini;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Utilクラス
 * 汎用メソッドクラス
 */
public class Util {
    /**
     * These private codes are what checkNetworkState returns, so callers outside the class must
     * compare against the raw values 0, 1 and 2.
     */
    private static final int NETWORK_NONE = 0;
    private static final int NETWORK_WIFI = 1;
    private static final int NETWORK_MOBILE = 2;
    public static final String LOG_TAG = "Util";

    /**
     * This flag is not final, so it can be changed at run time.
     */
    public static boolean USE_DEBUG_LOG = false;            // デバッグログの出力要否フラグ(true: 出力する、false: 出力しない)

    public static final boolean NFC_STUB_USE = false;        // NFCStubの使用フラグ(true: 使用する、false: 使用しない)

    public static final boolean IGNORE_SSL_ERROR = true;    // SSLエラーの無視

    // コマンド種別
    public static final byte[] READ_FORUM_COMMAND = {0x01};
    /**
     * Each command kind is a one-byte code.
     */
    public static final byte[] READ_RFID_COMMAND = {0x02};        // RFID収集
    public static final byte[] READ_FERAM_COMMAND = {0x03};        // FeRAM情報
    public static final byte[] READ_ELECTRICS_COMMAND = {0x04};        // 電子データ
    public static final byte[] READ_FERAM_COMMAND2 = {0x05};        // FeRAM情報2


    /**
     * NFCドライバチェック
     *
     * @param context
     * @return
     */
    public static boolean checkNfcPackage(Context context) {

        Log.i(LOG_TAG, "checkNfcPackage() context=" + context);
        // インストールされているアプリ情報の取得
        List<ApplicationInfo> appInfoList = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        // 一致するアプリを検索
        for (ApplicationInfo packageInfo : appInfoList) {
            // The match is a substring test on the process name, and the first matching app ends
            // the search.
            if (packageInfo.processName.indexOf("com.android.nfc") != -1) {
                Log.d(LOG_TAG, "checkNfcPackage() NFC Package is Exist");
                // 一致するアプリがあった場合、trueを返す
                return true;
            }
        }
        Log.d(LOG_TAG, "checkNfcPackage() NFC Package is not Exist");
        // 一致するアプリが無かった場合、falseを返す
        return false;
    }

    /**
     * NFC（デバイス）チェック
     *
     * @param context
     * @return
     */
    public static boolean checkNfcAvailable(Context context) {

        Log.i(LOG_TAG, "checkNfcAvailable() context=" + context);
        // NFCAdapterの取得
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        // NFCのON/OFF状態を確認
        if (nfcAdapter != null && nfcAdapter.isEnabled()) {
            Log.d(LOG_TAG, "checkNfcAvailable() NFC is available");
            // NFCがONの場合、trueを返す
            return true;
        } else {
            Log.d(LOG_TAG, "checkNfcAvailable() NFC is not available");
            // NFCがOFFか端末が対応していない場合、falseを返す
            return false;
        }
    }

    /**
     * ネットワーク接続チェック
     *
     * @param context
     * @return
     */
    public static int checkNetworkState(Context context) {

        Log.i(LOG_TAG, "checkNetworkState() context=" + context);
        // ネットワークの種別の初期化
        int type = NETWORK_NONE;
        // ConnectivityManager の取得
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // 現在アクティブ状態になっているネットワークの情報を取得
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // With no active network, or one that is not connected, the result stays NETWORK_NONE.
        if (ni != null) {
            // 接続の有無を判別
            if (ni.isConnected()) {
                // WiFiの接続を判別
                if (ni.getTypeName().equals("WIFI")) {
                    // 接続している場合、"WIFI"を代入
                    type = NETWORK_WIFI;
                    // 端末のアンテナの接続を判別
                } else if (ni.getTypeName().equalsIgnoreCase("mobile")) {
                    // 接続している場合、"mobile"を代入
                    type = NETWORK_MOBILE;
                }
            }
        }
        return type;
    }

    /**
     * WIFI接続チェック
     *
     * @param context
     * @return
     */
    public static boolean checkWifiState(Context context) {

        Log.i(LOG_TAG, "checkWifiState() context=" + context);
        // WifiManagerの取得
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // WIFI接続状態を確認
        return wifi.isWifiEnabled();
    }

    /**
     * 画像データ（Bitmapデータ）をバイト配列（byte[]）に変換
     *
     * @param srcImgBmp
     * @return 変換結果
     */
    public static byte[] changeBmpToData(Bitmap srcImgBmp, Bitmap.CompressFormat  format, int quality) {

        Log.i(LOG_TAG, "chngBmpToData()");
        // 返却用バイト配列
        byte[] ret = null;
        // ByteArrayOutputStream オブジェクトの作成
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // ByteArrayOutputStream オブジェクトに書き込み
        srcImgBmp.compress(format, quality, byteArrayOutputStream);
        // バイト配列を取得
        ret = byteArrayOutputStream.toByteArray();
        return ret;
    }

    /**
     * 画像フィット計算
     *
     * @param file        画像ファイル
     * @param view_width  キャンバス横幅
     * @param view_height キャンバス縦幅
     * @return 計算結果
     */
    public static Bitmap getResizeBitmap(File file, int view_width, int view_height) {

        Log.i(LOG_TAG, "getResizeBitmap() file=" + file + "view_width" + view_width + "view_height" + view_height);
        // 返却用Bitmapオブジェクト
        Bitmap ret = null;
        //　画像ファイルが存在する場合、拡縮率を算出させる
        if (file != null) {
            // オプションのインスタンス生成
            BitmapFactory.Options option = new BitmapFactory.Options();
            // 画像は読み込まない
            option.inJustDecodeBounds = true;
            // 画像サイズのみ読み込む
            BitmapFactory.decodeFile(file.getAbsolutePath(), option);
            int sampleSize = 1;
            // Bitmap取得の読み込み範囲対象かチェック
            //（1M画素を超える場合、読み取り範囲を小さくする）
            if (option.outWidth * option.outHeight > 1048576) {
                double nResultSize = ((double) (option.outWidth * option.outHeight) / (double) 1048576);
                // 画像サイズ ÷ 1Mピクセル の平方根を取得
                sampleSize = (int) (1 + Math.sqrt(nResultSize));
            }
            //　再度、画像を読み込む
            option.inJustDecodeBounds = false;
            // 読み込み範囲
            option.inSampleSize = sampleSize;
            // 画像を読み込む
            Bitmap tempBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), option);
            // 読み込みした画像の高さや幅を取得する
            if (tempBitmap != null) {
                //　現在の画像のサイズを取得する
                int src_width = tempBitmap.getWidth();
                int src_height = tempBitmap.getHeight();
                // フィットするスケールを取得
                float scale = getFitScale(view_width, view_height, src_width, src_height);
                // 画像の変形させる
                Matrix matrix = new Matrix();
                //　画像を拡縮させる
                matrix.postScale(scale, scale);
                // 画像を合わせる
                ret = Bitmap.createBitmap(tempBitmap, 0, 0, src_width, src_height, matrix, true);
            }
        }
        return ret;
    }

    /**
     * フィットするスケールを算出
     *
     * @param dest_width  キャンバス横幅
     * @param dest_height キャンバス縦幅
     * @param src_width   画像横幅
     * @param src_height  画像縦幅
     * @return
     */
    public static float getFitScale(int dest_width, int dest_height, int src_width, int src_height) {

        Log.i(LOG_TAG, "getFitScale() dest_width=" + dest_width + "dest_height" + dest_height + "src_width" + src_width + "src_height" + src_height);
        // 拡縮比率
        float scale = 1.0f;
        // キャンバスと画像の縦横の向きから拡縮のスケールを算出する
        if (dest_width < dest_height) {
            // キャンバス縦長・画像縦長
            if (src_width < src_height) {
                // 縦幅に合わせた率
                scale = (float) dest_height / src_height;
                // 横幅がキャンバスに収まらない場合は横幅に合わせる
                if (((float) scale * src_width) > dest_width) {
                    scale = (float) dest_width / src_width;
                }
            } else {
                // キャンバス縦長・画像横長：横幅に合わせた率
                scale = ((float) dest_width / src_width);
            }
        } else {
            if (src_width < src_height) {
                // キャンバス横長・画像縦長：縦幅に合わせた率
                scale = (float) dest_height / src_height;
            } else {
                // キャンバス横長・画像横長：横幅に合わせた率
                scale = (float) dest_width / src_width;
                // 縦幅がキャンバスに収まらない場合は縦幅に合わせる
                if (((float) scale * src_height) > dest_height) {
                    scale = (float) dest_height / src_height;
                }
            }
        }
        return scale;
    }

    /**
     * 配列抽出処理
     *
     * @param bytes
     * @param start
     * @param end
     * @return
     */
    public static byte[] getBytes(byte[] bytes, int start, int end) {

        byte[] retBad = {0, 10};
        int idx = 0;

        // 変換対象が制約条件を満たすかチェック
        if (start > end || start < 0 || end < 0 || start >= bytes.length || end >= bytes.length) {
            return retBad;
        }
        // end is inclusive. For example, start 1 and end 3 copy bytes 1, 2 and 3 into a new
        // three-byte array.
        byte[] ret = new byte[(end - start) + 1];
        for (int i = start; i <= end; i++) {
            ret[idx++] = bytes[i];
        }
        return ret;
    }

    /**
     * バイト配列を16進文字列に変換
     *
     * @param data
     * @return
     */
    public static String changeString(byte[] data, Boolean edit) {

        if (data != null) {
            // 戻り値用文字列バッファ
            StringBuffer sb = new StringBuffer(data.length * 2);
            // 引数情報をループ処理して、各バイトの16進表記を文字列に連結する
            for (int index = 0; index < data.length; index++) {
                // 変換対象のバイトデータを取得
                int bt = data[index] & 0xff;
                // 編集フラグがtrueかつ0x10未満の場合、編集処理(0を追加)
                if (edit && bt < 0x10) sb.append("0");
                // バイトデータを文字列に変換して、文字列バッファに連結
                sb.append(Integer.toHexString(bt));
            }
            return sb.toString();
        } else {
            // A null array yields the literal text "ERROR" rather than null.
            return "ERROR";
        }
    }

    /**
     * バイト配列→int型
     *
     * @param data
     * @return
     */
    public static int convertByteArrayToInt(byte[] data) {

        int ret = 0x0;
        byte[] wkData = new byte[4];

        // バイト配列のサイズ分処理
        if (data.length == 1) {
            // One- and two-byte inputs are right-aligned in a zeroed four-byte buffer, so they
            // read as unsigned. For example, {0x01, 0x02} becomes {0, 0, 1, 2}, and readInt
            // returns 258.
            System.arraycopy(data, 0, wkData, wkData.length - 1, data.length);
        } else if (data.length == 2) {
            System.arraycopy(data, 0, wkData, wkData.length - 2, data.length);
        }
        // インスタンスを生成
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(wkData);
            DataInputStream dis = new DataInputStream(bais);
            // readInt reads the four bytes big-endian.
            ret = dis.readInt();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * int型→バイト配列
     *
     * @param data
     * @param flg
     * @return
     */
    public static byte[] convertIntToByteArray(int data, boolean flg) {

        byte[] ret = null;
        byte[] wkData;
        // 変換対象を処理
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bout);
            // writeInt always produces four big-endian bytes, so the last one or two bytes are the
            // low-order ones.
            out.writeInt(data);
            wkData = bout.toByteArray();
            // For example, 258 gives {0x01, 0x02} when flg is true and {0x02} when it is false;
            // higher bytes are dropped.
            if (flg) ret = new byte[]{wkData[wkData.length - 2], wkData[wkData.length - 1]};
            else ret = new byte[]{wkData[wkData.length - 1]};
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Byte→int型
     *
     * @param data
     * @return
     */
    public static int convertByteToInt(byte data) {

        int ret = 0x0;
        // Masking gives the unsigned value 0 to 255, so (byte) 0x80 becomes 128.
        ret = data & 0xff;
        return ret;
    }

    /**
     * 文字→バイト配列変換
     *
     * @param hex Byte = 0x30→"30"
     * @return
     */
    public static byte[] changeByteArray(String hex) {
        // バイト文字列を指定
        byte[] bytes = new byte[hex.length() / 2];
        // ループ処理を行って、配列にデータを取得する
        for (int index = 0; index < bytes.length; index++) {
            // 2文字ずつ16進数としてバイトデータに変換
            bytes[index] = (byte) Integer.parseInt(hex.substring(index * 2, (index + 1) * 2), 16);
        }
        return bytes;
    }

}
