package jp.zennolor.gemini;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
