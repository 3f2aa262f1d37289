package jp.lanlebex;

/**
 * 録音を開始して端末をかざすと、かざされたサービスに応じて処理を行うクラスです。
 * 
 * <br/>記録期間中にかざされたサービスに応じて<br/>処理の実行可否<br/>処理のカスタマイズ<br/>が可能です。
 * サービスの情報は内部でキャッシュされます。
 * <br/>
 * <br/>このクラスの直接インスタンス化は許可されていません。{@link LanleBexManagerFactory}が提供する
 * 共有インスタンスを使ってください。
 *
 */
public abstract class LanleBexManager {

	/**
	 * Callbacks are delivered from the manager's state machine; calling start() or stop() from
	 * inside onChangeState is ignored because the manager marks a callback as in progress for that
	 * notification.
	 */
	public static interface LanleBexManagerListener {

		/**
		 * サービスを許可するかどうかをアプリ側から制御するために呼び出されます。
		 * 戻り値に <code>false</code> が返された場合、サービスは実行されません。
		 * <br/>リスナーが設定されていない場合、常に <code>false</code> が使われます。
		 * @param formatType 種別
		 * @param serviceId サービス
		 * @return サービスの実行を許可するときのみ <code>true</code>
		 */
		public boolean canAcceptService(LanleBexFormatType formatType, int serviceId);
		/**
		 * 
		 * サービスが受け入れられたことを通知されます。
		 * @param formatType 種別
		 * @param serviceId サービス
		 */
		public void onAcceptService(LanleBexFormatType formatType, int serviceId);
		/**
		 * 
		 * {@link LanleBexManagerListener#canAcceptService(LanleBexManager.LanleBexFormatType, int)}
		 * が <code>false</code> を返したとき通知されます。
		 * @param formatType 種別
		 * @param serviceId サービス
		 */
		public void onNotAcceptService(LanleBexFormatType formatType, int serviceId);

		/**
		 * 
		 * かざしたサービスの情報の取得が完了したことを通知されます。
		 * @param formatType 種別
		 * @param serviceId サービス
		 * @param url 遷移予定のURL
		 * @param message 表示するメッセージ文字列
		 */
		public void onEndFetching(LanleBexFormatType formatType, int serviceId, String url, String message);
		/**
		 * {@link LanleBexManager#updateServiceInfoManually()} による更新が完了したことを通知されます。
		 */
		public void onEndUpdateServiceInfoManually();

		/**
		 * 録音でエラーが発生したことを通知されます。
		 * @param errorObject 発生したエラーオブジェクト
		 */
		public void onErrorAudio(LanleBexError errorObject);
		/**
		 * サービスの実行が失敗したことを通知されます。
		 * @param formatType 種別
		 * @param serviceId サービス
		 * @param errorObject 発生したエラーオブジェクト
		 */
		public void onErrorFetching(LanleBexFormatType formatType, int serviceId, LanleBexError errorObject);
		/**
		 * 手動でキャッシュ更新に失敗したことを通知されます。
		 * @param errorObject 発生したエラーオブジェクト
		 */
		public void onErrorUpdateServiceInfoManually(LanleBexError errorObject);

		/**
		 * 初期化に失敗したことを通知されます。
		 * このエラーは {@link LanleBexManager.LanleBexState#STATE_INITIALIZING} 状態のときにのみ通知されます。
		 * @param errorObject 発生したエラーオブジェクト
		 */
		public void onFailToInitialize(LanleBexError errorObject);
		/**
		 * 状態が遷移したことを通知します。
		 * @param newState 新しい状態
		 */
		public void onChangeState(LanleBexState newState);

	}

	

	/**
	 * SSTouchエラーです。
	 *
	 */
	public static class LanleBexError extends Exception {

		/**
		 * Carries only a message; the constructor with a cause keeps the underlying failure for
		 * diagnosis.
		 */
		public LanleBexError(String d) {
			super(d);
		}

		/**
		 * Used by the implementation to wrap server, parse and recording failures so the original
		 * exception stays reachable via getCause().
		 */
		public LanleBexError(String d, Throwable cause) {
			super(d, cause);
		}
		
	}
	
	/**
	 * 
	 * 内部エラーです。
	 *
	 */
	public static class LanleBexErrorInternalError extends LanleBexError {

		/**
		 * Reported when a loader or request fails with something that is neither a server failure
		 * nor a parse failure.
		 */
		public LanleBexErrorInternalError(String d) {
			super(d);
		}

		public LanleBexErrorInternalError(String d, Throwable cause) {
			super(d, cause);
		}
	}

	/**
	 * どれとも不明なエラーです。
	 *
	 */
	public static class LanleBexErrorUnknown extends LanleBexError {

		/**
		 * Used for recording errors raised while the manager is recording.
		 */
		public LanleBexErrorUnknown(String d) {
			super(d);
		}

		public LanleBexErrorUnknown(String d, Throwable cause) {
			super(d, cause);
		}
	}

	/**
	 * サーバーへの接続に失敗したことを示すエラーです。
	 *
	 */
	public static class LanleBexErrorCannotConnectToServer extends LanleBexError {

		/**
		 * Raised for server failures from loaders and requests, and for session errors other than
		 * parse errors during initialization.
		 */
		public LanleBexErrorCannotConnectToServer(String d) {
			super(d);
		}

		public LanleBexErrorCannotConnectToServer(String d, Throwable cause) {
			super(d, cause);
		}
		
	}

	/**
	 * サービスがキャッシュデータ内に存在しないことを示すエラーです。
	 *
	 */
	public static class LanleBexErrorNoService extends LanleBexError {

		/**
		 * Raised after a fetch completes but the service is still absent from the cache for that
		 * format and id.
		 */
		public LanleBexErrorNoService(String d) {
			super(d);
		}

		public LanleBexErrorNoService(String d, Throwable cause) {
			super(d, cause);
		}
		
	}

	/**
	 * サービス情報のパラメータが不正であることを示すエラーです。
	 *
	 */
	public static class LanleBexErrorInvalidServiceInfoParameter extends LanleBexError {

		/**
		 * Raised when a fetched service has a mode other than 1, the only mode for which a URL is
		 * built.
		 */
		public LanleBexErrorInvalidServiceInfoParameter(String d) {
			super(d);
		}

		public LanleBexErrorInvalidServiceInfoParameter(String d, Throwable cause) {
			super(d, cause);
		}
	}
	
	/**
	 * サービスを実行できないことを示すエラーです。
	 *
	 */
	public static class LanleBexErrorServiceNotAvailable extends LanleBexError {

		/**
		 * Raised when the cached service reports that it is not available.
		 */
		public LanleBexErrorServiceNotAvailable(String d) {
			super(d);
		}

		public LanleBexErrorServiceNotAvailable(String d, Throwable cause) {
			super(d, cause);
		}
	}

	/**
	 * サポート対象外のデータ種別を処理しようとしたことを示すエラーです。
	 * 
	 *
	 */
	public static class LanleBexErrorUnsupportedFormat extends LanleBexError {

		/**
		 * Raised when the captured payload type is not 0, 3 or 4.
		 */
		public LanleBexErrorUnsupportedFormat(String d) {
			super(d);
		}

		public LanleBexErrorUnsupportedFormat(String d, Throwable cause) {
			super(d, cause);
		}
	}

	/**
	 * データが不正であることを示すエラーです。
	 *
	 */
	public static class LanleBexErrorInvalidData extends LanleBexError {

		/**
		 * Raised for parse failures, both from service info loading and from session setup.
		 */
		public LanleBexErrorInvalidData(String d) {
			super(d);
		}

		public LanleBexErrorInvalidData(String d, Throwable cause) {
			super(d, cause);
		}
		
	}

	/**
	 * 録音が開始できない状態であることを示すエラーです。
	 *
	 */
	public static class LanleBexErrorCannotOpenAudio extends LanleBexError {

		/**
		 * Raised when recording cannot be started after initialization or loading finishes.
		 */
		public LanleBexErrorCannotOpenAudio(String d) {
			super(d);
		}

		public LanleBexErrorCannotOpenAudio(String d, Throwable cause) {
			super(d, cause);
		}

	}

	/**
	 * SSTouchのステートです。
	 *
	 */
	public enum LanleBexState {
		/**
		 * 停止中。
		 *
		 */
		STATE_STOPPED,

		/**
		 * 初期化中。録音はまだ開始されていません。
		 *
		 */
		STATE_INITIALIZING,

		/**
		 * 録音中。かざしたサービスに応じて処理を行います。
		 *
		 */
		STATE_RECORDING,

		/**
		 * サービス情報の取得中。
		 * {@link LanleBexManagerListener#onEndFetching(LanleBexFormatType, int, String, String)}
		 * か {@link LanleBexManagerListener#onErrorFetching(LanleBexFormatType, int, LanleBexError)}
		 * のどちらかが発生すると、状態は変わります。
		 *
		 */
		STATE_FETCHING

	}

	/**
	 * サービスの種別です。
	 *
	 */
	public enum LanleBexFormatType {
		/**
		 * 不明な種別です。
		 *
		 */
		LANLEBEX_FORMAT_TYPE_UNKNOWN,
		/**
		 * mini-S 形式です。
		 *
		 */
		LANLEBEX_FORMAT_TYPE_MINIS,
		/**
		 * Pro 形式です。
		 *
		 */
		LANLEBEX_FORMAT_TYPE_PRO,
		/**
		 * mini-S ポイント形式です。
		 *
		 */
		LANLEBEX_FORMAT_TYPE_MINIS_POINT
	}

	/**
	 * 共有インスタンスを使用してください。
	 */
	public LanleBexManager() {
		// nop
	}
	
	/**
	 * 保存されているすべての設定と認証情報を削除します。
	 * @return 削除が実行されたときのみ <code>true</code> 。
	 */
	public abstract boolean deleteAllSettings();

	/**
	 * アプリでキャッシュされているサービス情報を削除します。
	 * @return 削除が実行されたときのみ <code>true</code> 。
	 */
	public abstract boolean deleteServiceInfoCaches();
	
	/**
	 * イベントです。
	 */
	public abstract LanleBexManagerListener getListener();

	/**
	 * 状態です。
	 */
	public abstract LanleBexState getState();

	/**
	 * バージョン名です。
	 */
	public abstract String getVersion();

	/**
	 * 事前にセットアップを行います。
	 * セットアップ後に {@link #start()} が発行されても問題ありません。
	 */
	public abstract void prepare();

	/**
	 * イベントを設定します。
	 */
	public abstract void setListener(LanleBexManagerListener l);

	/**
	 * 録音を開始します。
	 * @return 開始または初期化が受け付けられたときのみ <code>true</code> 。
	 */
	public abstract boolean start();

	/**
	 * 録音または取得を停止します。
	 */
	public abstract void stop();

	
	/**
	 * サービス情報をただちに最新のものに更新します。
	 * 更新が完了すると {@link LanleBexManagerListener#onEndUpdateServiceInfoManually()}
	 * または {@link LanleBexManagerListener#onErrorUpdateServiceInfoManually(LanleBexError)}
	 * が発行されます。
	 * <br>すでにリクエストが処理中の場合は <code>false</code> を戻します。
	 * @return リクエストが受け付けられたら <code>true</code> 。
	 */
	public abstract boolean updateServiceInfoManually();

	/**
	 * {@link #updateServiceInfoManually()} で開始された動作をキャンセルします。
	 */
	public abstract void cancelUpdateServiceInfoManually();

	/**
	 * {@link #deleteAllSettings()} を実行可能かどうかです。
	 * @return {@link #getState()} が {@link LanleBexState#STATE_STOPPED} のときのみ <code>true</code>
	 */
	public abstract boolean canDeleteAllSettings();

	/**
	 * {@link #deleteServiceInfoCaches()} を実行可能かどうかです。
	 * @return {@link #getState()} が {@link LanleBexState#STATE_STOPPED} のときのみ <code>true</code>
	 */
	public abstract boolean canDeleteServiceInfoCaches();

	/**
	 * {@link #updateServiceInfoManually()} を実行可能かどうかです。
	 * @return セットアップ済みで停止中、かつ更新が処理中でないときのみ <code>true</code>
	 */
	public abstract boolean canUpdateServiceInfoManually();

}
