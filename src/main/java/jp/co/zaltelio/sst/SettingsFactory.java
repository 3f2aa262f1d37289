package jp.co.zaltelio.sst;

/**
 * settings factory for sound stream translator engine.
 */
public interface SettingsFactory {

  /**
   * settings translator engine.
   * 
   * @return new engine instance, never return null.
   */
  public DeviceSstEngine create();
}
