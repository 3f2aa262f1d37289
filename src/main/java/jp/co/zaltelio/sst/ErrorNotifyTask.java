package jp.co.zaltelio.sst;

import jp.co.zaltelio.sst.SstEngine.EngineException;

/**
 * sound stream error notify task.
 */
final class ErrorNotifyTask implements Runnable {
  private DeviceSstEngine target;
  private EngineException error;

  /**
   * constructor
   * 
   * @param target sst engine
   * @param error error
   */
  ErrorNotifyTask(DeviceSstEngine target, EngineException error) {
    this.target = target;
    this.error = error;
  }

  /**
   * Posted to the handler, so onError reaches the listener on that thread.
   */
  @Override
  public final void run() {
    if (target.listener != null) {
      target.listener.onError(error);
    }
  }
}
