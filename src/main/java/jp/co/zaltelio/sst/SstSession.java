package jp.co.zaltelio.sst;

import android.os.Handler;

import jp.co.zaltelio.sst.data.Payload;

/**
 * sound stream session interface.
 */
public interface SstSession {

  /**
   * sound stream session listener.
   */
  public interface SessionListener {
    /**
     * called on error.
     * 
     * @param e session exception
     */
    void onError(SessionException e);

    /**
     * called when received audio bytes are parsed into a payload.
     * 
     * @param payload payload
     */
    void onPayload(Payload payload);
  }

  /**
   * session exception.
   */
  public final class SessionException extends Exception {
    /**
     * constructor
     * 
     * @param e internal exception
     */
    public SessionException(Throwable e) {
      // Checked, unlike the EngineException it usually wraps.
      super(e);
    }
  }

  /**
   * stop.
   */
  public void stop();

  /**
   * set event listener.
   * 
   * @param listener listner
   */
  public void setListener(SessionListener listener);

  /**
   * start translator
   * 
   * @param handler handler
   * @return true if the engine started, false if already started or the engine failed
   */
  public boolean start(Handler handler);
}
