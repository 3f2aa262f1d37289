/*
 * Recording session that builds an engine from its SettingsFactory on start, registers itself as
 * the engine's listener, and turns each audio chunk into a Payload for the session listener while
 * recording. start and stop are synchronized and switch the state field between none and record,
 * so a second start while recording returns false and stop when idle does nothing.
 */
package jp.co.zaltelio.sst;

import android.os.Handler;

import jp.co.zaltelio.sst.SstEngine.EngineException;
import jp.co.zaltelio.sst.SstEngine.EngineListener;
import jp.co.zaltelio.sst.data.Payload;
import jp.co.zaltelio.sst.data.PayloadParser;
import jp.co.zaltelio.sst.data.PayloadParser.PayloadException;

/**
 * sound stream recorder session.
 */
public final class SstRecorder implements SstSession, EngineListener {
  /** not recording. */
  private static final int STATE_NONE = 0;
  /** recording. */
  private static final int STATE_RECORD = 1;

  private int state;
  private Handler handler;
  private SessionListener listener;
  private SstEngine engine;
  /** -1 keeps the engine's own mode. */
  private int mode;
  /**
   * engine settings factory
   */
  private SettingsFactory settingsFactory;

  /**
   * constructor
   */
  public SstRecorder() {
    super();
    this.state = STATE_NONE;
    this.mode = -1;
    this.settingsFactory = new DeviceSettingsFactory();
  }

  /** {@inheritDoc} */
  @Override
  public final synchronized void stop() {
    if (state == STATE_NONE) {
      return;
    }
    state = STATE_NONE;
    if (engine != null) {
      engine.stop();
      engine = null;
    }
    handler = null;
  }

  /** {@inheritDoc} */
  @Override
  public final void setListener(SessionListener listener) {
    this.listener = listener;
  }

  /** {@inheritDoc} */
  @Override
  public final void onError(EngineException e) {
    // Engine errors are wrapped in SessionException and forwarded whatever the state.
    if (listener != null) listener.onError(new SessionException(e));
  }

  /** {@inheritDoc} */
  @Override
  public final void onAudio(byte[] bytes) {
    // Audio arriving after stop, or before start, is dropped.
    if (state != STATE_RECORD) {
      return;
    }
    Payload payload;
    try {
      payload = PayloadParser.parse(bytes);
    } catch (PayloadException e) {
      // Bytes that fail to parse are dropped without notifying the listener.
      return;
    }
    if (listener != null) {
      listener.onPayload(payload);
    }
  }

  /** {@inheritDoc} */
  @Override
  public final synchronized boolean start(Handler handler) {
    if (state != STATE_NONE) {
      return false;
    }
    // State is set before engine.start so audio delivered during start passes the check in
    // onAudio.
    state = STATE_RECORD;
    this.handler = handler;
    this.engine = settingsFactory.create();
    this.engine.setListener(this);
    if (this.mode != -1) {
      this.engine.setMode(mode);
    }
    boolean started = this.engine.start(this.handler);
    // Resetting state after a failed start lets a later start call try again.
    if (!started) state = STATE_NONE;
    return started;
  }
}
