/*
 * Receives the outcome of Session.connect: onSuccess, or onError carrying a SessionException.
 */
package jp.co.zaltelio.sst.session;

public interface SessionCallback
{
	public void onSuccess();
	public void onError(final Session.SessionException error);
}
