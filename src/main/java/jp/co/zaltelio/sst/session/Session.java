/*
 * Declares the session contract: load a stored session, set an API key, connect with the result
 * reported through SessionCallback, then query the login state and user id. Failures are reported
 * as SessionException, which has two subclasses, NetworkError and ParseError.
 */
package jp.co.zaltelio.sst.session;

public interface Session
{
	public static final class NetworkError extends SessionException 
	{
		public NetworkError(final String reason, final Throwable cause)
		{
			super(reason, cause);
		}
	}

	public static final class ParseError extends SessionException 
	{
		public ParseError(final String reason, final Throwable cause)
		{
			super(reason, cause);
		}
	}	

	public static class SessionException extends Exception
	{
		public SessionException(final String reason, final Throwable cause)
		{
			super(reason, cause);
		}	
	}
	
	/**
	 * 保存されたセッションをロードする
	 */
	public void load();
	
	/**
	 * API キーをセットする。
	 * 
	 * @param key APIキー
	 */
	public void setApiKey(final String key);
	
	/**
	 * セッションを接続する
	 * @param callback
	 */
	public void connect(final SessionCallback callback);
	
	/**
	 * ユーザーID取得
	 * 
	 * @return userid
	 */
	public long getUserId();
	
	/**
     * @return 現在のセッションがログイン状態ならtrue
     */
	public boolean isLoggedIn();
	public void cancel();
	public void logout();
}
