package jp.co.zaltelio.sst;

/**
 * Default sound stream session provider.
 */
public final class DefaultSstSessionProvider implements SstSessionProvider {

  /** {@inheritDoc} */
  @Override
  public final SstSession createSession() {
    // Each call returns a new, unstarted recorder.
    return new SstRecorder();
  }
}
