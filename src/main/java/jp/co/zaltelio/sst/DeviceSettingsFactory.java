/*
 * Chooses the sampling rate and mode for a DeviceSstEngine from the device model string: create
 * compares Build.MODEL against a fixed list, takes the rate and any mode override of the first
 * matching entry, and otherwise uses the fallback rate with the default mode 6. Rates used are
 * 32000, 44100 and 48000, and modes 0, 1, 5 and 6. Each call builds a new engine, so SstRecorder
 * gets a fresh one on every start.
 */
package jp.co.zaltelio.sst;

import android.os.Build;

/**
 * device settings factory for sound stream translator engine.
 */
public final class DeviceSettingsFactory implements SettingsFactory {

  /**
   * Sampling rate for models not listed below.
   */
  private static final int FALLBACK_SAMPLING_RATE = 44100;

  /** {@inheritDoc} */
  @Override
  public final DeviceSstEngine create() {
    // Matching uses String.equals, so it is exact and case-sensitive; a model reported as "nexus
    // s" falls through to the fallback.
    String device = Build.MODEL;
    // Assigned in every branch including the final else, so it is always set before setSampleRate.
    int sampling_rate;
    // mode 6 unless the model entry says otherwise
    int mode = 6;
    // Branches are tested in order and the first match wins; entries that set only a rate, like
    // this one, keep mode 6.
    if (device.equals("SO-01B")) {
      sampling_rate = 32000;
    } else if (device.equals("SC-02B") || device.equals("Galaxy")) {
      // SC-02B and Galaxy share one entry: 32000 with mode 0.
      sampling_rate = 32000;
      mode = 0;
    } else if (device.equals("SC-01C")) {
      sampling_rate = 32000;
      mode = 0;
    } else if (device.equals("SH-03C")) {
      // This entry and the Dell Streak names pair 48000 with mode 6; T-01C, IS06 and IS04 pair
      // 48000 with mode 0.
      sampling_rate = 48000;
    } else if (device.equals("T-01C")) {
      // Worked example: Build.MODEL "T-01C" yields an engine with rate 48000 and mode 0.
      sampling_rate = 48000;
      mode = 0;
    } else if (device.equals("IS03")) {
      sampling_rate = 32000;
    } else if (device.equals("IS06")) {
      sampling_rate = 48000;
      mode = 0;
    } else if (device.equals("X06HT") || device.equals("HTC Desire")) {
      // X06HT and HTC Desire share one entry at 32000 with mode 6.
      sampling_rate = 32000;
    } else if (device.equals("001HT") || device.equals("Desire HD")) {
      sampling_rate = 32000;
    } else if (device.equals("SBM003SH")) {
      sampling_rate = 32000;
    } else if (device.equals("001DL") || device.equals("Dell Streak")) {
      sampling_rate = 48000;
    } else if (device.equals("SBM005SH")) {
      sampling_rate = 32000;
    } else if (device.equals("Nexus S")) {
      // Same rate and mode as the fallback, so listing Nexus S gives the result an unlisted model
      // would get.
      sampling_rate = 44100;
    } else if (device.equals("SO-01C")) {
      sampling_rate = 32000;
      mode = 0;
    } else if (device.equals("PC36100")) {
      sampling_rate = 32000;
    } else if (device.equals("N-04C")) {
      sampling_rate = 32000;
    } else if (device.equals("IS04")) {
      sampling_rate = 48000;
      mode = 0;
    } else if (device.equals("IS05")) {
      sampling_rate = 32000;
    } else if (device.equals("L-06C")) {
      sampling_rate = 32000;
    } else if (device.equals("SH-13C")) {
      sampling_rate = 32000;
      mode = 0;
    } else if (device.equals("F-12C")) {
      sampling_rate = 32000;
      // F-12C is the only entry that selects mode 1.
      mode = 1;
    } else if (device.equals("P-07C")) {
      sampling_rate = 44100;
    } else if (device.equals("SBM009SH")) {
      sampling_rate = 32000;
      mode = 0;
    } else if (device.equals("SO-03C")) {
      sampling_rate = 32000;
      mode = 0;
    } else if (device.equals("N-06C")) {
      sampling_rate = 32000;
      mode = 0;
    } else if (device.equals("SH-12C")) {
      sampling_rate = 32000;
      mode = 0;
    } else if (device.equals("SO-02C")) {
      sampling_rate = 32000;
      mode = 0;
    } else if (device.equals("SO-01C")) {
      sampling_rate = 32000;
      mode = 0;
    } else if (device.equals("L-07C")) {
      sampling_rate = 44100;
    } else if (device.equals("SC-02C")) {
      sampling_rate = 32000;
    } else if (device.equals("IS11S")) {
      sampling_rate = 32000;
      mode = 0;
    } else if (device.equals("IS12SH")) {
      sampling_rate = 32000;
      mode = 0;
    } else if (device.equals("DM009SH")) {
      sampling_rate = 32000;
    } else if (device.equals("IS11SH")) {
      sampling_rate = 32000;
      mode = 0;
    } else if (device.equals("INFOBAR A01")) {
      sampling_rate = 32000;
      // Mode 5 is chosen only here, for SH-01D and for N-04D.
      mode = 5;
    } else if (device.equals("IS11CA")) {
      sampling_rate = 32000;
      mode = 0;
    } else if (device.equals("SBM006SH")) {
      sampling_rate = 32000;
      mode = 0;
    } else if (device.equals("IS11T")) {
      sampling_rate = 32000;
    } else if (device.equals("007HW")) {
      sampling_rate = 32000;
    } else if (device.equals("IS11PT")) {
      sampling_rate = 32000;
    } else if (device.equals("SBM007SH")) {
      sampling_rate = 44100;
    } else if (device.equals("003P")) {
      sampling_rate = 44100;
    } else if (device.equals("008Z")) {
      sampling_rate = 32000;
    } else if (device.equals("SBM009SHY")) {
      sampling_rate = 32000;
      mode = 0;
    } else if (device.equals("SBM007SHK") || device.equals("SBM007SHK")) {
      sampling_rate = 32000;
    } else if (device.equals("ISW11M")) {
      sampling_rate = 32000;
    } else if (device.equals("ISW12HT")) {
      sampling_rate = 32000;
    } else if (device.equals("DM010SH")) {
      sampling_rate = 32000;
    } else if (device.equals("P-01D")) {
      sampling_rate = 44100;
    } else if (device.equals("T-01D")) {
      sampling_rate = 44100;
    } else if (device.equals("IS13SH")) {
      sampling_rate = 32000;
    } else if (device.equals("SBM101SH")) {
      sampling_rate = 32000;
    } else if (device.equals("SC-03D")) {
      sampling_rate = 32000;
    } else if (device.equals("F-03D")) {
      sampling_rate = 32000;
    } else if (device.equals("ISW11K")) {
      sampling_rate = 32000;
    } else if (device.equals("Galaxy Nexus")) {
      sampling_rate = 32000;
    } else if (device.equals("SH-01D")) {
      // SH-01D is the only 44100 entry with a mode other than 6.
      sampling_rate = 44100;
      mode = 5;
    } else if (device.equals("SO-01D")) {
      sampling_rate = 32000;
    } else if (device.equals("SH-02D")) {
      sampling_rate = 32000;
    } else if (device.equals("N-01D")) {
      sampling_rate = 32000;
    } else if (device.equals("L-01D")) {
      sampling_rate = 32000;
    } else if (device.equals("SBM102SH")) {
      sampling_rate = 44100;
    } else if (device.equals("ISW11F")) {
      sampling_rate = 32000;
    } else if (device.equals("F-05D")) {
      sampling_rate = 44100;
    } else if (device.equals("P-02D")) {
      sampling_rate = 44100;
    } else if (device.equals("IS11N")) {
      sampling_rate = 32000;
    } else if (device.equals("IS12F")) {
      sampling_rate = 32000;
      mode = 0;
    } else if (device.equals("009Z")) {
      sampling_rate = 32000;
    } else if (device.equals("IS14SH")) {
      sampling_rate = 32000;
    } else if (device.equals("101P")) {
      sampling_rate = 44100;
    } else if (device.equals("SBM103SH")) {
      sampling_rate = 32000;
    } else if (device.equals("101N")) {
      sampling_rate = 32000;
    } else if (device.equals("ISW11SC")) {
      sampling_rate = 32000;
    } else if (device.equals("IS11LG") || device.equals("DM011SH")) {
      // IS11LG and DM011SH share one entry at 32000 with mode 6.
      sampling_rate = 32000;
    } else if (device.equals("L-02D")) {
      sampling_rate = 32000;
    } else if (device.equals("101K")) {
      sampling_rate = 32000;
    } else if (device.equals("INFOBAR C01")) {
      sampling_rate = 32000;
    } else if (device.equals("SH-04D")) {
      sampling_rate = 32000;
    } else if (device.equals("N-04D")) {
      sampling_rate = 32000;
      // New models belong in a branch before the else below; any model not matched above reaches
      // the fallback.
      mode = 5;
    } else if (device.equals("DM012SH")) {
      sampling_rate = 32000;
    } else {
      // Worked example: an unlisted model gets 44100 and mode 6, the same result as Nexus S.
      sampling_rate = FALLBACK_SAMPLING_RATE;
    }

    // Mode is always passed, so the engine receives 6 even when no entry overrides it;
    // SstRecorder.start calls setMode again only when its own mode is not -1.
    DeviceSstEngine engine = new DeviceSstEngine();
    engine.setSampleRate(sampling_rate);
    engine.setMode(mode);
    return engine;
  }
}
