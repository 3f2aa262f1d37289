package jp.co.zaltelio.sst;

/**
 * sound stream session provider.
 */
public interface SstSessionProvider {

  /**
   * generate session instance.
   * 
   * @return {@link SstSession} instance. never return null.
   */
  public SstSession createSession();
}
