/*
 * Contract for a component that loads service information from a server into a RecordStore and
 * reports the outcome through InfoLoaderListener.
 */
package jp.co.zaltelio.sst.model;

import android.os.Handler;

public interface InfoLoader {
    public interface InfoLoaderListener {
        void onSuccess(InfoLoader loader);
        void onFailure(InfoLoader loader, Throwable error);
    }
    /*!
     * サーバの接続先を設定します。
     */
    public abstract void setServerUrl(String url);

    /*!
     *  ServiceInfo取得の際、ステータスを返すイベントハンドラを設定します。
     */
    public abstract void setListener(InfoLoaderListener listener);

    /*!
     * サービス情報の取得を開始
     */
    public abstract void start(Handler handler);

    /*!
     * サービス情報の取得を停止
     */
    public abstract void stop();
    public abstract void setUserId(long userId);
    void setStorage(RecordStore store);
    /**
     * In CachedInfoLoader, returns true when a request was started or was already pending, and
     * false when today's data is already held.
     */
    boolean startIfNeeded();
}
