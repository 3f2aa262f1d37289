package jp.co.zaltelio.sst;

import android.os.Handler;

/**
 * sound stream engine interface.
 */
public interface SstEngine {

  /**
   * sound stream engine exception.
   */
  public final class EngineException extends RuntimeException {
    /**
     * constructor
     * 
     * @param message message.
     * @param e nested exception
     */
    public EngineException(String message, Throwable e) {
      // Unchecked. SstRecorder wraps it into the checked SessionException before passing it on.
      super(message, e);
    }

    /**
     * constructor
     * 
     * @param e nested exception
     */
    public EngineException(Throwable e) {
      super(e);
    }
  }

  /**
   * sound stream engine listener.
   */
  public interface EngineListener {
    /**
     * called on error.
     * 
     * @param e engine exception
     */
    void onError(EngineException e);

    /**
     * called on get audio data.
     * 
     * @param bytes packet data
     */
    void onAudio(byte[] bytes);
  }

  /**
   * engine stop.
   */
  public void stop();

  /**
   * set mode.
   * 
   * @param mode mode.
   */
  public void setMode(int mode);

  /**
   * set listener.
   * 
   * @param listener listener.
   */
  public void setListener(EngineListener listener);

  /**
   * start engine.
   * 
   * @param handler handler
   * @return success is true, otherwise false
   */
  public boolean start(Handler handler);
}
