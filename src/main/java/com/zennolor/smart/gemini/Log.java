package com.zennolor.smart.gemini;

/**
 * Log出力を行うクラス。リリース時にログレベルを考慮して出力する。
 * { @hide }
 */
public class Log {

    // リリース時は以下のフラグをfalseにセットすること
    static final boolean IS_DEBUGGABLE = true;
    
    /**
     * Logcatデバッグ<BR>
     * Debugレベルのメッセージを出力する。<BR>
     * 但し、リリース時にフラグによって出力を抑止することが出来る。
     * @param tag タグ名
     * @param msg 出力するメッセージ
     */
    public static final void d(String tag, String msg) {
        // IS_DEBUGGABLE is a compile-time constant, so when it is false the compiler can drop
        // these branches entirely.
        if (IS_DEBUGGABLE == true) {
            android.util.Log.d(tag, msg);
        }
    }

    /**
     *  Logcatインフォ<BR>
     *  Infoレベルのメッセージを出力する。<BR>
     *  但し、リリース時にフラグによって出力を抑止することが出来る。
     * @param tag タグ名
     * @param msg 出力するメッセージ
     */
    public static final void i(String tag, String msg) {
        if (IS_DEBUGGABLE == true) {
            android.util.Log.i(tag, msg);
        }
    }

    /**
     * Logcatエラー<BR>
     * Errorレベルのメッセージを出力する。<BR>
     * 但し、リリース時にフラグによって出力を抑止することが出来る。
     * @param tag タグ名
     * @param msg 出力するメッセージ
     */
    public static final void e(String tag, String msg) {
        if (IS_DEBUGGABLE == true) {
            android.util.Log.e(tag, msg);
        }
    }
    
    /**
     * Logcatバーバス<BR>
     * Verboseレベルのメッセージを出力する。<BR>
     * 但し、リリース時にフラグによって出力を抑止することが出来る。
     * @param tag タグ名
     * @param msg 出力するメッセージ
     */
    public static final void v(String tag, String msg) {
        if (IS_DEBUGGABLE == true) {
            android.util.Log.v(tag, msg);
        }
    }
    
    /**
     * Logcatワーニング<BR>
     * Warningレベルのメッセージを出力する。<BR>
     * 但し、リリース時にフラグによって出力を抑止することが出来る。
     * @param tag タグ名
     * @param msg 出力するメッセージ
     */
    public static final void w(String tag, String msg) {
        if (IS_DEBUGGABLE == true) {
            android.util.Log.w(tag, msg);
        }
    }

    /**
     * Logcatエラー<BR>
     * エラーオブジェクトをLogcat出力する。<BR>
     * 所謂printStackTrace()に相当するLogcat出力を行う。<BR>
     * 但し、リリース時にフラグによって出力を抑止することが出来る。
     * @param tag タグ名
     * @param msg 出力するメッセージ
     * @param tr エラーオブジェクト
     */
    public static final void e(String tag, String msg, Throwable tr) {
        // The stack trace of tr is written together with msg at Error level.
        if (IS_DEBUGGABLE == true) {
            android.util.Log.e(tag, msg, tr);
        }
    }
}
