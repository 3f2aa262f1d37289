/*
 * Contract for one service-info exchange: the request, its listener, and the failure types that
 * listener may receive.
 */
package jp.co.zaltelio.sst.model;

import android.os.Handler;

public interface ServiceInfoRequest {

    /**
     * Base of every error handed to ServiceInfoRequestListener.onFailure.
     */
    @SuppressWarnings("serial")
    class  ServiceInfoException extends Exception
    {
        public ServiceInfoException(String s)
        {
            super(s);
        }
        public ServiceInfoException(String s, Throwable e)
        {
            super(s, e);
        }
    }

    /**
     * Given when the status is 2xx but the response held no date.
     */
    @SuppressWarnings("serial")
    final static class ParseFailure extends ServiceInfoException
    {
        public ParseFailure(String s)
        {
            super(s);
        }
    }


    /**
     * Given for a non-2xx status, or with a cause for a transport error.
     */
    @SuppressWarnings("serial")
    final static class ServerFailure extends ServiceInfoException
    {
        public ServerFailure(String s)
        {
            super(s);
        }
        public ServerFailure(String s, Throwable t)
        {
            super(s,t);
        }
    }


    /**
     * Given when the request body cannot be encoded; it is delivered through a posted
     * FailureDispatcher.
     */
    @SuppressWarnings("serial")
    final static class EncodeFailure extends ServiceInfoException
    {
        public EncodeFailure(String s, Throwable t)
        {
            super(s,t);
        }
    }

    public interface ServiceInfoRequestListener {
        /*!
         * サービス情報の取得が正常に終了した場合に呼ばれます。
         */
        void onSuccess(ServiceInfoRequest request, String date);

        /*!
         * サービス情報の取得に失敗した場合に呼ばれます。
         */
        void onFailure(ServiceInfoRequest request, ServiceInfoException error);
    }

    /*!
     * サーバの接続先を設定します。
     */
    void setServerUrl(String url);

    /*!
     *  ServiceInfo取得の際、ステータスを返すイベントハンドラを設定します。
     */
    void setListener(ServiceInfoRequestListener listener);

    /*!
     * サービス情報の取得を開始
     */
    void request(Handler handler, int formatId, int serviceId, String sstQuery);

    /*!
     * サービス情報の取得を停止
     */
    void cancel();
    void setUserId(long userId);
    /**
     * The request body and the parsed items both go through this store, so it must be set before
     * the request starts.
     */
    void setStorage(RecordStore store);
}
