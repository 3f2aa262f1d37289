package jp.co.zaltelio.sst;

/**
 * sound stream audio notify task.
 */
final class AudioNotifyTask implements Runnable {
  private DeviceSstEngine target;
  private byte[] bytes;

  /**
   * constructor
   * 
   * @param target sst engine
   * @param bytes audio data
   */
  AudioNotifyTask(DeviceSstEngine target, byte[] bytes) {
    this.target = target;
    this.bytes = bytes;
  }

  /**
   * The listener is read at run time, so one cleared before this task runs receives nothing.
   */
  @Override
  public final void run() {
    if (target.listener != null) {
      target.listener.onAudio(bytes);
    }
  }
}
