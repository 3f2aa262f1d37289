/*
 * Checks network connectivity and performs HTTP GET or POST requests whose XML responses are
 * parsed into a Dictionary. requestData can check reachability first, then encodes the parameters
 * into a query string and sends it in the URL for GET or in the body for POST. A 200 response is
 * handed to XmlParser through a SAX parser. Failures inside the request are logged, alerted when
 * asked, and rethrown to the caller as a Throwable.
 */
package jp.co.cyrotor.plauncher.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.SAXParserFactory;

import jp.co.cyrotor.plauncher.Constants;

/**
 * ウェブ アプリケーションではネットワーク要求機能
 */
public final class Request {
    /**
     * ネットワークの接続を確認
     * 
     * @param context コンテキスト
     * @param connectionType 接続タイプ
     * @param showAlert 警告メッセージを表示する場合は true、それ以外は false
     * @return ネットワークに接続された場合は true、それ以外は false
     */
    private static boolean isReachable(Context context, int connectionType, boolean showAlert) {
        boolean isConnected = false;
        ConnectivityManager cManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nInfo = cManager.getNetworkInfo(connectionType);
        // A network type counts only when the system returns info for it and reports it both
        // available and connected; when the device has no such network, nInfo is null here.
        if (nInfo != null && nInfo.isAvailable() && nInfo.isConnected()) {
            isConnected = true;
        }

        if (!isConnected && showAlert) {
            Notify.alert(context, "ネットワークに接続できませんでした。");
        }

        return isConnected;
    }
    /**
     * アクティブな接続を確認
     * 
     * @param context コンテキスト
     * @param showAlert 警告メッセージを表示する場合は true、それ以外は false
     * @return ネットワークに接続された場合は true、それ以外は false
     */
    public static boolean isReachable(Context context, boolean showAlert) {
        boolean isConnected = false;
        // The sub-checks pass showAlert as false so that at most one alert appears, from the else
        // branch, after mobile, Wi-Fi and WiMAX have all failed.
        if (isReachable(context, ConnectivityManager.TYPE_MOBILE, false)) {
            // モバイル データ
            isConnected = true;
        } else if (isWifiReachable(context, false)) {
            // Wifi
            isConnected = true;
        } else if (isWimaxReachable(context, false)) {
            // Wimax
            isConnected = true;
        } else {
            if (showAlert) {
                Notify.alert(context, "ネットワークに接続できませんでした。");
            }
        }
        return isConnected;
    }
    /**
     * Wifi を接続確認
     * 
     * @param context コンテキスト
     * @param showAlert 警告メッセージを表示する場合は true、それ以外は false
     * @return ネットワークに接続された場合は true、それ以外は false
     */
    public static boolean isWifiReachable(Context context, boolean showAlert) {
        return isReachable(context, ConnectivityManager.TYPE_WIFI, showAlert);
    }
    /**
     * Wimax を接続確認
     * 
     * @param context コンテキスト
     * @param showAlert 警告メッセージを表示する場合は true、それ以外は false
     * @return ネットワークに接続された場合は true、それ以外は false
     */
    public static boolean isWimaxReachable(Context context, boolean showAlert) {
        return isReachable(context, ConnectivityManager.TYPE_WIMAX, showAlert);
    }

    /**
     * パラメータからクエリ文字列を作成
     * 
     * @param context コンテキスト
     * @param parameters パラメータ
     * @return クエリ文字列
     */
    private static String createParameterString(Context context, Dictionary parameters) {
        if (parameters != null && !parameters.isEmpty()) {
            String queryString = "";
            String[] keys = parameters.getKeys();
            for (int i = 0; i < keys.length; i++) {
                // Keys are joined as they are and only values go through StringUtil.urlEncode; the
                // order follows the HashMap's key order, not insertion order, and missing values
                // become empty strings through getString.
                queryString += "&" + keys[i] + "=" + StringUtil.urlEncode(context, parameters.getString(keys[i]));
            }
            // This drops the leading '&': keys a and b with values 1 and 2 build &a=1&b=2 and
            // return a=1&b=2.
            return queryString.substring(1);
        }
        return "";
    }
    /**
     * リクエスト ハンドラーはリクエスト メソッドを使用して、リクエストを行うし、
     * (GET または POST からの XML データの取得) 
     * 
     * @param context コンテキスト
     * @param urlString URL
     * @param parameters パラメータ
     * @param isPost POST パラメータの場合は true、それ以外は false (GET パラメータ)
     * @param checkReachability ネットワークへの接続をチェックする場合は true、それ以外は false
     * @param showAlert 警告メッセージを表示する場合は true、それ以外は false
     * @return 結果辞書
     */
    public static Dictionary requestData(Context context, String urlString, Dictionary parameters, boolean isPost, boolean checkReachability,
            boolean showAlert) throws Throwable {
        // This check runs before the try, so a failure here gives only the reachability alert and
        // a warning, not alertError or an error log.
        if (checkReachability) {
            if (!isReachable(context, showAlert)) {
                Logger.warn(context, "Request.requestData: No Internet Connection");
                throw new Throwable("Request.requestData: No Internet Connection");
            }
        }
        HttpURLConnection connection = null;
        String parameter = createParameterString(context, parameters);
        Logger.debug(context, "Request.requestData: " + urlString + " parameters: " + parameter);
        try {
            if (isPost) {
                connection = (HttpURLConnection) new URL(urlString).openConnection();
                connection.setRequestMethod("POST");
            } else {
                // 要求のクエリ文字列を作成
                if (!StringUtil.isEmpty(parameter)) {
                    // GET merges the parameters into the URL: path?x=1 with a=1 becomes
                    // path?x=1&a=1, and a plain path becomes path?a=1.
                    if (urlString.contains("?")) {
                        urlString += "&";
                    } else {
                        urlString += "?";
                    }
                    urlString += parameter;
                }
                connection = (HttpURLConnection) new URL(urlString).openConnection();
                connection.setRequestMethod("GET");
            }
            connection.setRequestProperty("Connection", "Close");
            // The same constant bounds both the connect and each read.
            connection.setConnectTimeout(Constants.kConnectionTimeOut);
            connection.setReadTimeout(Constants.kConnectionTimeOut);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            // HTTP リクエストの送信 URL に接続
            connection.connect();
            // POST writes the body after connect; writeBytes sends one byte per char, its low
            // eight bits.
            if (isPost && !StringUtil.isEmpty(parameter)) {
                DataOutputStream output = new DataOutputStream(connection.getOutputStream());
                output.writeBytes(parameter);
                output.flush();
                output.close();
            }
            int statusCode = connection.getResponseCode();
            // Only 200 counts as success; any other code, including other 2xx codes, becomes a
            // Throwable naming that code.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                // XML レスポンスを解析
                InputStream input = connection.getInputStream();
                XmlParser parser = new XmlParser(context);
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // Namespace awareness makes SAX fill in localName, which XmlParser reads for every
                // element; without it localName may be empty.
                factory.setNamespaceAware(true);
                factory.newSAXParser().parse(input, parser);
                Dictionary data = parser.getData();
                // A response that parses to an empty Dictionary is treated as a failure.
                if (data != null && !data.isEmpty()) {
                    Logger.debug(context, "Request.requestData: " + data.toString());
                    return data;
                } else {
                    throw new Throwable("Empty Data");
                }
            } else {
                throw new Throwable("Status Code " + statusCode);
            }
        } catch (Throwable t) {
            // エラーを通知
            if (showAlert) {
                Notify.alertError(context);
            }
            Logger.error(context, "Request.requestData", t);
            // The caught Throwable is rethrown after logging, so the caller sees the same message.
            throw t;
        } finally {
            // connection is still null if building the URL or opening it failed; the resulting
            // NullPointerException is swallowed here along with any disconnect error.
            try {
                // リソースを解放
                connection.disconnect();
            } catch (Throwable t) {
                // エラーを無視 
            }
        }
    }
}
