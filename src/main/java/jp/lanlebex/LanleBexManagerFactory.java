package jp.lanlebex;

import android.content.Context;

/**
 * Holds the single manager for the process; the first context passed in is the one the manager
 * keeps.
 */
public abstract class LanleBexManagerFactory {

	private static LanleBexManager sharedManager;

	/**
	 * アプリ内のすべての {@link LanleBexManager} で共有されるインスタンスを得ます。
	 * @param context コンテキスト
	 * @return 共有インスタンス
	 */
	public static LanleBexManager getSharedManager(Context context) {
		// Lazy creation is not synchronized, so first access should come from one thread, normally
		// the main thread where the Handler is created.
		if (sharedManager == null) {
			sharedManager = new LanleBexManagerImpl(context);
		}
		return sharedManager;
	}

}
