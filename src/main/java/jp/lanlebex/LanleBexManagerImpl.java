/*
 * Runs one listen-and-lookup cycle. start() logs the session in if needed, refreshes the
 * service-info cache through a loader, then opens an audio session. A decoded payload is offered
 * to the listener for acceptance, then answered from the cache or from a one-off request, and
 * reported as a URL and a service name. All progress is kept in internalState, which
 * setInternalState folds into the coarser public state. Session, loader, request and audio
 * callbacks re-enter this object and act according to the current internal state, so most
 * callbacks that arrive after stop() find a state they ignore.
 */
package jp.lanlebex;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import jp.co.zaltelio.sst.SstSession;
import jp.co.zaltelio.sst.SstSession.SessionListener;
import jp.co.zaltelio.sst.SstSessionProvider;
import jp.co.zaltelio.sst.DefaultSstSessionProvider;
import jp.co.zaltelio.sst.data.Payload;
import jp.co.zaltelio.sst.model.CachedInfoLoaderFactory;
import jp.co.zaltelio.sst.model.HttpRequestFactory;
import jp.co.zaltelio.sst.model.InfoLoader;
import jp.co.zaltelio.sst.model.InfoLoader.InfoLoaderListener;
import jp.co.zaltelio.sst.model.InfoLoaderFactory;
import jp.co.zaltelio.sst.model.RecordStore;
import jp.co.zaltelio.sst.model.RequestFactory;
import jp.co.zaltelio.sst.model.ServiceInfo;
import jp.co.zaltelio.sst.model.ServiceInfoDatabase;
import jp.co.zaltelio.sst.model.ServiceInfoRequest;
import jp.co.zaltelio.sst.model.ServiceInfoRequest.ParseFailure;
import jp.co.zaltelio.sst.model.ServiceInfoRequest.ServerFailure;
import jp.co.zaltelio.sst.model.ServiceInfoRequest.ServiceInfoRequestListener;
import jp.co.zaltelio.sst.session.Session;
import jp.co.zaltelio.sst.session.Session.ParseError;
import jp.co.zaltelio.sst.session.Session.SessionException;
import jp.co.zaltelio.sst.session.SessionCallback;
import jp.co.zaltelio.sst.session.SessionManager;
import jp.lanlebex.config.DefaultSettings;
import jp.lanlebex.config.Settings;

/**
 * Maps a finer internal state machine onto the public LanleBexState and receives callbacks from the
 * session, loaders, requests and recorder.
 */
final class LanleBexManagerImpl extends LanleBexManager implements InfoLoaderListener, ServiceInfoRequestListener, SessionCallback, SessionListener {

	private Context context;
	/**
	 * True only while onChangeState runs; start() and stop() return without acting then, so a
	 * listener cannot drive the state machine from inside a state-change notification.
	 */
	private boolean callbackInProgress = false;
	private LanleBexManager.LanleBexState publicState = LanleBexManager.LanleBexState.STATE_STOPPED;
	/**
	 * INITIALIZING means prepare() is logging in with no start requested, so the public state is
	 * still STOPPED. STARTED_INITIALIZING means start() was called and recording begins once login
	 * and cache loading finish.
	 */
	enum InternalState {
		INTERNAL_STATE_STOPPED,
		INTERNAL_STATE_INITIALIZING,
		INTERNAL_STATE_STARTED_INITIALIZING,
		INTERNAL_STATE_RECORDING,
		/**
		 * The two CALLBACING states let onPayload(Payload) detect that the listener called stop()
		 * during canAcceptService or onAcceptService, and abandon the flow.
		 */
		INTERNAL_STATE_CALLBACING_CAN_ACCEPT,
		INTERNAL_STATE_CALLBACING_ON_ACCEPT,
		INTERNAL_STATE_FETCHING
	}
	private InternalState internalState = InternalState.INTERNAL_STATE_STOPPED;
	/**
	 * Never null: setListener substitutes a NoOpListener, whose canAcceptService returns false, so
	 * with no listener set every payload is declined.
	 */
	private LanleBexManagerListener listener = new NoOpListener();
	/**
	 * The no-argument Handler binds to the Looper of the constructing thread; it is passed to the
	 * audio session, the manual updater and the request.
	 */
	private Handler handler = new Handler();

	private RecordStore serviceInfoCache;
	private InfoLoaderFactory loaderFactory;
	private SstSessionProvider recorderFactory;
	private RequestFactory fetcherFactory;
	private InfoLoader serviceInfoLoader;
	/**
	 * Kept apart from serviceInfoLoader because the InfoLoader callbacks tell a manual update from
	 * an automatic load by comparing the task against this field; it is non-null only while a
	 * manual update is pending.
	 */
	private InfoLoader serviceInfoUpdater;

	/**
	 * This field and formatCode, formatType and serviceId hold the last accepted payload;
	 * onPayload sets them and the request callbacks and buildUrl read them later.
	 */
	private Payload serviceData;
	private SstSession audioRecorder;
	private ServiceInfoRequest serviceInfoFetcher;

	private static Settings settings = new DefaultSettings();

	private Session environment;

	private int formatCode;
	private LanleBexFormatType formatType;
	private int serviceId;
	
	/**
	 * The session's API key is set before load(), and the cache is labelled with getVersion()
	 * before deleteIfOutdated() runs.
	 */
	public LanleBexManagerImpl(Context context) {
		this.context = context;

		environment = SessionManager.getInstance(this.context);
		environment.setApiKey(settings.getApiKey());
		environment.load();
		
		this.serviceInfoCache = ServiceInfoDatabase.getInstance(context);
		this.serviceInfoCache.setLabelSuffix(getVersion());
		// A database left by another version is deleted, so its cached service info is not
		// read.
		this.serviceInfoCache.deleteIfOutdated();

		this.fetcherFactory = new HttpRequestFactory();
		this.loaderFactory = new CachedInfoLoaderFactory();
		this.recorderFactory = new DefaultSstSessionProvider();
	}

	private String buildUrl(ServiceInfo service) {
		String url = null;
		String query = serviceData.buildQuery(environment.getUserId());
		if (service.getServiceMode() == 1) {
			if (service.getWebToUrl() == null) {
				if (service.isWebToQuery()) {
					url = "?" + query;
				}
			} else {
				if (service.isWebToQuery()) {
					// Letters, digits and the listed characters are left as they are, including
					// '%', so escapes already in the URL are not encoded twice; only other
					// characters, such as spaces, are percent-encoded.
					String encodedUrl = Uri.encode(service.getWebToUrl(), ":/?#[]@!$&'()*+,;=-._~%");
					if (encodedUrl == null || encodedUrl.equals("")) {
						url = "?" + query;
					} else {
						Uri u = Uri.parse(encodedUrl);
						Uri.Builder b = u.buildUpon();
						String q = u.getEncodedQuery();
						// append the payload query to any query already in the URL
						if (q != null) {
							// An empty query (URL ending in "?") or one ending in "&" needs no
							// separator, so "x=1&" plus "q=2" gives "x=1&q=2" and not "x=1&&q=2".
							if (q.length() == 0 || q.endsWith("&")) {
								query = q + query;
							} else {
								query = q + "&" + query;
							}
						}
						b.encodedQuery(query);
						url = b.build().toString();
					}
				} else {
					// Without webToQuery the configured URL is only encoded; the payload query is
					// not added.
					url = Uri.encode(service.getWebToUrl(), ":/?#[]@!$&'()*+,;=-._~%");
				}
			}
		}
		return url;
	}
	
	/**
	 * oldState is read before the mapping so that onChangeState fires only when the public state
	 * really changes. For example, RECORDING to CALLBACING_CAN_ACCEPT, or INITIALIZING to STOPPED,
	 * sends no notification. The finally clause clears the flag even if the listener throws.
	 */
	private void setInternalState(InternalState state) {
		final LanleBexManager.LanleBexState oldState = this.publicState;

		this.internalState = state;
		switch (state) {
			case INTERNAL_STATE_STOPPED:
			case INTERNAL_STATE_INITIALIZING:
				this.publicState = LanleBexManager.LanleBexState.STATE_STOPPED;
				break;
			case INTERNAL_STATE_STARTED_INITIALIZING:
				this.publicState = LanleBexManager.LanleBexState.STATE_INITIALIZING;
				break;
			case INTERNAL_STATE_RECORDING:
			case INTERNAL_STATE_CALLBACING_CAN_ACCEPT:
			case INTERNAL_STATE_CALLBACING_ON_ACCEPT:
				this.publicState = LanleBexManager.LanleBexState.STATE_RECORDING;
				break;
			case INTERNAL_STATE_FETCHING:
				this.publicState = LanleBexManager.LanleBexState.STATE_FETCHING;
				break;
		}
		
		if (this.publicState != oldState) {
			try {
				this.callbackInProgress = true;
				this.listener.onChangeState(this.publicState);
			} finally {
				this.callbackInProgress = false;
			}
		}
	}
	

	/**
	 * Returns true when a login was begun with connect(this); its outcome arrives later through
	 * onSuccess() or onError(SessionException). False means the session is already logged in and
	 * the caller continues at once.
	 */
	private boolean requestSetup() {
		boolean result = false;
		if (!isEnvironmentReady()) {
			this.environment.connect(this);
			result = true;
		}
		return result;
	}

	private boolean isEnvironmentReady() {
		return this.environment.isLoggedIn();
	}

	/**
	 * Reuses a kept audio session or creates one with this as its listener; the result is whatever
	 * start reports.
	 */
	private boolean startRecording() {
		boolean result = false;
		if (this.audioRecorder == null) {
			this.audioRecorder = this.recorderFactory.createSession();
			this.audioRecorder.setListener(this);
		}
		result = this.audioRecorder.start(this.handler);
		return result;
	}

	/**
	 * True only when startIfNeeded actually began loading, in which case onSuccess or
	 * onFailure(InfoLoader) continues the flow. Otherwise the loader is dropped, so the next call
	 * builds a fresh one.
	 */
	private boolean startLoading() {
		boolean result = false;
		if (this.serviceInfoLoader == null) {
			this.serviceInfoLoader = this.loaderFactory.createLoader();
		}
		this.serviceInfoLoader.setServerUrl(settings.getInfoLoaderUrl());
		this.serviceInfoLoader.setStorage(this.serviceInfoCache);
		this.serviceInfoLoader.setUserId(environment.getUserId());
		this.serviceInfoLoader.setListener(this);
		if (this.serviceInfoLoader.startIfNeeded()) {
			result = true;
		} else {
			this.serviceInfoLoader = null;
		}
		return result;
	}

	@Override
	public final boolean canDeleteAllSettings() {
		return this.internalState == InternalState.INTERNAL_STATE_STOPPED
			|| this.internalState == InternalState.INTERNAL_STATE_INITIALIZING;
	}

	@Override
	public final boolean canDeleteServiceInfoCaches() {
		return this.internalState == InternalState.INTERNAL_STATE_STOPPED
				|| this.internalState == InternalState.INTERNAL_STATE_INITIALIZING;
	}

	/**
	 * Requires a logged-in session, the fully stopped state (not prepare-only initialization) and
	 * no update already pending.
	 */
	@Override
	public final boolean canUpdateServiceInfoManually() {
		return isEnvironmentReady()
			&& this.internalState == InternalState.INTERNAL_STATE_STOPPED
			&& this.serviceInfoUpdater == null;
	}

	@Override
	public final void cancelUpdateServiceInfoManually() {
		if (this.serviceInfoUpdater != null) {
			this.serviceInfoUpdater.stop();
			this.serviceInfoUpdater = null;
		}
	}

	@Override
	public final boolean deleteAllSettings() {
		boolean result = true;
		// Only a stopped or prepare-only state may delete; the session is logged out and
		// cancelled, any loader or updater is stopped and detached, and the state returns to stopped.
		if (this.internalState == InternalState.INTERNAL_STATE_STOPPED
				|| this.internalState == InternalState.INTERNAL_STATE_INITIALIZING) {
			this.environment.logout();
			this.serviceInfoCache.deleteDatabase(true);
			this.environment.cancel();
			if (this.serviceInfoLoader != null) {
				this.serviceInfoLoader.stop();
				this.serviceInfoLoader.setListener(null);
				this.serviceInfoLoader = null;
			}
			if (this.serviceInfoUpdater != null) {
				this.serviceInfoUpdater.stop();
				this.serviceInfoUpdater.setListener(null);
				this.serviceInfoUpdater = null;
			}
			// Any pending prepare() is abandoned here; coming from INITIALIZING this sends no
			// onChangeState, because that state is already public STOPPED.
			setInternalState(InternalState.INTERNAL_STATE_STOPPED);
		} else {
			result = false;
		}
		return result;
	}

	@Override
	public final boolean deleteServiceInfoCaches() {
		boolean result = true;
		if (this.internalState == InternalState.INTERNAL_STATE_STOPPED
				|| this.internalState == InternalState.INTERNAL_STATE_INITIALIZING) {
			// Only the cached service info is removed; the session and its login are left as they
			// are.
			this.serviceInfoCache.deleteDatabase(true);
		} else {
			result = false;
		}
		return result;
	}

	@Override
	public final LanleBexManagerListener getListener() {
		return this.listener;
	}

	@Override
	public final LanleBexState getState() {
		return this.publicState;
	}

	@Override
	public final String getVersion() {
		return "1.0.1";
	}

	/**
	 * Acts only from STOPPED. If a login is needed, the state becomes INITIALIZING; if already
	 * logged in, cache loading starts in the background with no state change.
	 */
	@Override
	public final void prepare() {
		if (this.internalState == InternalState.INTERNAL_STATE_STOPPED) {
			if (requestSetup()) {
				setInternalState(InternalState.INTERNAL_STATE_INITIALIZING);
			} else {
				startLoading();
			}
		}
	}

	@Override
	public final void setListener(LanleBexManagerListener l) {
		if (l == null) {
			this.listener = new NoOpListener();
		} else {
			this.listener = l;
		}
	}

	/**
	 * From INITIALIZING, only the state moves to STARTED_INITIALIZING, and the pending login or
	 * loader callback starts recording. From STOPPED with a live login, loading runs in the
	 * background while recording starts at once. Any other state, or a call made during
	 * onChangeState, returns false.
	 */
	@Override
	public final boolean start() {
		boolean result = false;
		if (!this.callbackInProgress) {
			if (this.internalState == InternalState.INTERNAL_STATE_INITIALIZING) {
				setInternalState(InternalState.INTERNAL_STATE_STARTED_INITIALIZING);
				result = true;
			} else if (this.internalState == InternalState.INTERNAL_STATE_STOPPED) {
				if (requestSetup()) {
					setInternalState(InternalState.INTERNAL_STATE_STARTED_INITIALIZING);
					result = true;
				} else {
					startLoading();
					if (startRecording()) {
						setInternalState(InternalState.INTERNAL_STATE_RECORDING);
						result = true;
					} else {
						// No onErrorAudio is sent on this path; failure to open audio is reported
						// only through the false return.
						setInternalState(InternalState.INTERNAL_STATE_STOPPED);
					}
				}
			}
		}

		return result;
	}

	/**
	 * Ignored during prepare-only INITIALIZING, so that login carries on. From
	 * STARTED_INITIALIZING only the state drops, and the later login and loader callbacks then
	 * find STOPPED and do not record. In both callback states the audio session is already null,
	 * because onPayload released it, so only the state changes.
	 */
	@Override
	public final void stop() {
		if (!this.callbackInProgress && this.internalState != InternalState.INTERNAL_STATE_INITIALIZING) {
			if (this.internalState == InternalState.INTERNAL_STATE_STARTED_INITIALIZING) {
				setInternalState(InternalState.INTERNAL_STATE_STOPPED);
			} else if (this.internalState == InternalState.INTERNAL_STATE_RECORDING
					|| this.internalState == InternalState.INTERNAL_STATE_CALLBACING_CAN_ACCEPT
					|| this.internalState == InternalState.INTERNAL_STATE_CALLBACING_ON_ACCEPT) {
				if (this.audioRecorder != null) {
					this.audioRecorder.stop();
					this.audioRecorder.setListener(null);
					this.audioRecorder = null;
				}
				setInternalState(InternalState.INTERNAL_STATE_STOPPED);
			} else if (this.internalState == InternalState.INTERNAL_STATE_FETCHING) {
				if (this.serviceInfoFetcher != null) {
					this.serviceInfoFetcher.cancel();
					this.serviceInfoFetcher.setListener(null);
					this.serviceInfoFetcher = null;
				}
				setInternalState(InternalState.INTERNAL_STATE_STOPPED);
			}
		}
	}

	/**
	 * Builds a new loader each time and calls start(handler) rather than startIfNeeded, so a
	 * refresh is always attempted. The outcome arrives through the InfoLoader callbacks with task
	 * equal to serviceInfoUpdater.
	 */
	@Override
	public final boolean updateServiceInfoManually() {
		boolean result = false;
		if (canUpdateServiceInfoManually()) {
			this.serviceInfoUpdater = this.loaderFactory.createLoader();
			this.serviceInfoUpdater.setServerUrl(settings.getInfoLoaderUrl());
			this.serviceInfoUpdater.setUserId(environment.getUserId());
			this.serviceInfoUpdater.setStorage(this.serviceInfoCache);
			this.serviceInfoUpdater.setListener(this);
			this.serviceInfoUpdater.start(this.handler);
			result = true;
		}
		return result;
	}

	/**
	 * Login finished. If loading started, the loader callback carries the flow on; otherwise
	 * recording starts when start() was requested, and a prepare-only flow returns to STOPPED.
	 */
	@Override
	public final void onSuccess() {
		if (!startLoading()) {
			if (internalState == InternalState.INTERNAL_STATE_STARTED_INITIALIZING) {
				if (startRecording()) {
					setInternalState(InternalState.INTERNAL_STATE_RECORDING);
				} else {
					setInternalState(InternalState.INTERNAL_STATE_STOPPED);
					listener.onErrorAudio(new LanleBexManager.LanleBexErrorCannotOpenAudio("Can't open Audio"));
				}
			} else {
				setInternalState(InternalState.INTERNAL_STATE_STOPPED);
			}
		}
	}

	/**
	 * A loader that finishes while recording, because start() began it on a logged-in session,
	 * only clears its field.
	 */
	@Override
	public final void onSuccess(InfoLoader task) {
		if (task == this.serviceInfoUpdater) {
			this.serviceInfoUpdater = null;
			this.listener.onEndUpdateServiceInfoManually();
		} else {	
			this.serviceInfoLoader = null;
			if (this.internalState == InternalState.INTERNAL_STATE_STARTED_INITIALIZING) {
				if (startRecording()) {
					setInternalState(InternalState.INTERNAL_STATE_RECORDING);
				} else {
					setInternalState(InternalState.INTERNAL_STATE_STOPPED);
					this.listener.onErrorAudio(new LanleBexManager.LanleBexErrorCannotOpenAudio("Can't open Audio"));
				}
			} else if (this.internalState == InternalState.INTERNAL_STATE_INITIALIZING) {
				setInternalState(InternalState.INTERNAL_STATE_STOPPED);
			}
		}
	}


	/**
	 * For the automatic loader the error is not reported; the flow goes on as on success,
	 * recording with whatever the cache already holds. Only a manual update delivers the mapped
	 * error.
	 */
	@Override
	public final void onFailure(InfoLoader task, Throwable cause) {
		LanleBexError error;
		if (cause instanceof ServerFailure) {
			error = new LanleBexErrorCannotConnectToServer(cause.getMessage(), cause);
		} else if (cause instanceof ParseFailure) {
			error = new LanleBexErrorInvalidData(cause.getMessage(), cause);
		} else {
			error = new LanleBexErrorInternalError(cause.getMessage(), cause);
		}

		if (task == this.serviceInfoUpdater) {
			this.serviceInfoUpdater = null;
			this.listener.onErrorUpdateServiceInfoManually(error);
		} else {
			this.serviceInfoLoader = null;
			if (this.internalState == InternalState.INTERNAL_STATE_STARTED_INITIALIZING) {
				if (startRecording()) {
					setInternalState(InternalState.INTERNAL_STATE_RECORDING);
				} else {
					setInternalState(InternalState.INTERNAL_STATE_STOPPED);
					this.listener.onErrorAudio(new LanleBexManager.LanleBexErrorCannotOpenAudio("Can't open Audio"));
				}
			} else if (this.internalState == InternalState.INTERNAL_STATE_INITIALIZING) {
				setInternalState(InternalState.INTERNAL_STATE_STOPPED);
			}
		}
	}

	/**
	 * Ignored unless still FETCHING, so a result after stop() is dropped. The entry is read back
	 * from the cache the request was given. The state becomes STOPPED before the listener is
	 * called, so the listener may call start() again from these callbacks.
	 */
	@Override
	public final void onSuccess(ServiceInfoRequest task, String date) {
		this.serviceInfoFetcher = null;
		if (this.internalState == InternalState.INTERNAL_STATE_FETCHING) {
			ServiceInfo service = this.serviceInfoCache.find(this.formatCode, this.serviceId);
			setInternalState(InternalState.INTERNAL_STATE_STOPPED);
			
			if (service == null) {
				this.listener.onErrorFetching(this.formatType, this.serviceId, new LanleBexErrorNoService("No service:" + this.serviceId));
			} else if (!service.isAvailable()) {
				this.listener.onErrorFetching(this.formatType, this.serviceId, new LanleBexErrorServiceNotAvailable("Service is not available:" + this.serviceId));
			} else if (service.getServiceMode() != 1) {
				this.listener.onErrorFetching(this.formatType, this.serviceId, new LanleBexErrorInvalidServiceInfoParameter("Service Info is invalid:" + this.serviceId));
			} else {
				this.listener.onEndFetching(this.formatType, this.serviceId, buildUrl(service), service.getServiceName());
			}
		}
	}

	/**
	 * Uses the same mapping as the loader: server failure, parse failure, anything else internal.
	 */
	@Override
	public final void onFailure(ServiceInfoRequest task, ServiceInfoRequest.ServiceInfoException e) {
		LanleBexError error;
		if (e instanceof ServerFailure) {
			error = new LanleBexErrorCannotConnectToServer(e.getMessage(), e);
		} else if (e instanceof ParseFailure) {
			error = new LanleBexErrorInvalidData(e.getMessage(), e);
		} else {
			error = new LanleBexErrorInternalError(e.getMessage(), e);
		}
		setInternalState(InternalState.INTERNAL_STATE_STOPPED);
		this.listener.onErrorFetching(this.formatType, this.serviceId, error);
	}

	/**
	 * A login failure always ends in STOPPED, but onFailToInitialize is sent only when start() had
	 * been requested; a prepare-only failure is silent.
	 */
	@Override
	public final void onError(SessionException e) {
		InternalState previousState = this.internalState;

		setInternalState(InternalState.INTERNAL_STATE_STOPPED);
		if (previousState == InternalState.INTERNAL_STATE_STARTED_INITIALIZING) {
			LanleBexError error;
			if (e instanceof ParseError) {
				error = new LanleBexErrorInvalidData(e.getMessage(), e);
			} else {
				error = new LanleBexErrorCannotConnectToServer(e.getMessage(), e);
			}
			this.listener.onFailToInitialize(error);
		}
	}


	/**
	 * Acts only while RECORDING, so payloads arriving once the flow has moved on are ignored.
	 * Codes 0, 3 and 4 map to known types and every other code maps to UNKNOWN.
	 */
	@Override
	public final void onPayload(Payload packet) {
		if (this.internalState == InternalState.INTERNAL_STATE_RECORDING) {
			this.serviceData = packet;
			this.formatCode = this.serviceData.getType();
			switch (this.formatCode) {
				case 0:
					this.formatType = LanleBexFormatType.LANLEBEX_FORMAT_TYPE_MINIS;
					break;
				case 3:
					this.formatType = LanleBexFormatType.LANLEBEX_FORMAT_TYPE_PRO;
					break;
				case 4:
					this.formatType = LanleBexFormatType.LANLEBEX_FORMAT_TYPE_MINIS_POINT;
					break;
				default:
					this.formatType = LanleBexFormatType.LANLEBEX_FORMAT_TYPE_UNKNOWN;
					break;
			}
			this.serviceId = this.serviceData.getSlot();

			// The audio session is released after the first payload, so each start() yields one
			// lookup and another start() is needed to listen again.
			this.audioRecorder.stop();
			this.audioRecorder = null;

			setInternalState(InternalState.INTERNAL_STATE_CALLBACING_CAN_ACCEPT);
			boolean accepted = this.listener.canAcceptService(this.formatType, this.serviceId);
			if (this.internalState == InternalState.INTERNAL_STATE_CALLBACING_CAN_ACCEPT) {
				if (!accepted) {
					setInternalState(InternalState.INTERNAL_STATE_STOPPED);
					this.listener.onNotAcceptService(this.formatType, this.serviceId);
				} else {
					boolean ok = false;
					// Unknown codes are still offered to canAcceptService as
					// LANLEBEX_FORMAT_TYPE_UNKNOWN and are rejected only after acceptance, through
					// onErrorFetching.
					switch (this.formatCode) {
						case 0:
						case 3:
						case 4:
							ok = true;
							break;
						default:
							ok = false;
							break;
					}
					
					if (!ok) {
						setInternalState(InternalState.INTERNAL_STATE_STOPPED);
						this.listener.onErrorFetching(this.formatType, this.serviceId, new LanleBexManager.LanleBexErrorUnsupportedFormat("Unsupported format " + this.formatCode));
					} else {
						setInternalState(InternalState.INTERNAL_STATE_CALLBACING_ON_ACCEPT);
						this.listener.onAcceptService(formatType, this.serviceId);
						if (this.internalState == InternalState.INTERNAL_STATE_CALLBACING_ON_ACCEPT) {
							ServiceInfo info = this.serviceInfoCache.find(this.formatCode, this.serviceId);
							if (info != null) {
								// A cached entry without alwaysGetInfo answers at once with no
								// network call; one with alwaysGetInfo is deleted and fetched
								// again.
								if (!info.isAlwaysGetInfo()) {
									setInternalState(InternalState.INTERNAL_STATE_STOPPED);
									this.listener.onEndFetching(this.formatType, this.serviceId, buildUrl(info), info.getServiceName());
									return;
								} else {
									this.serviceInfoCache.delete(this.formatCode, this.serviceId);
								}
							}
							// Reached on a cache miss or a forced refresh. The request's result
							// arrives through onSuccess or onFailure(ServiceInfoRequest).
							setInternalState(InternalState.INTERNAL_STATE_FETCHING);
							this.serviceInfoFetcher = this.fetcherFactory.createRequest();
							this.serviceInfoFetcher.setServerUrl(settings.getInfoRequestUrl());
							this.serviceInfoFetcher.setStorage(serviceInfoCache);
							this.serviceInfoFetcher.setListener(this);
							this.serviceInfoFetcher.setUserId(this.environment.getUserId());
							this.serviceInfoFetcher.request(this.handler, this.formatCode, this.serviceId, packet.buildQuery(environment.getUserId()));
						}
					}
				}
			}
		}
	}

	@Override
	public final void onError(SstSession.SessionException e) {
		// Audio errors are reported only while RECORDING; in later states the session has already
		// been released.
		if (this.internalState == InternalState.INTERNAL_STATE_RECORDING) {
			setInternalState(InternalState.INTERNAL_STATE_STOPPED);
			this.listener.onErrorAudio(new LanleBexErrorUnknown(e.getMessage(), e));
		}
	}

	/**
	 * Declines every service and ignores every notification, so with no listener set, payloads end
	 * in the not-accepted path.
	 */
	private static final class NoOpListener implements LanleBexManagerListener {

		@Override
		public boolean canAcceptService(LanleBexFormatType formatType, int serviceId) {
			return false;
		}

		@Override
		public void onAcceptService(LanleBexFormatType formatType, int serviceId) {
			// nop
		}

		@Override
		public void onNotAcceptService(LanleBexFormatType formatType, int serviceId) {
			// nop
		}

		@Override
		public void onEndFetching(LanleBexFormatType formatType, int serviceId, String url, String message) {
			// nop
		}

		@Override
		public void onEndUpdateServiceInfoManually() {
			// nop
		}

		@Override
		public void onErrorAudio(LanleBexError errorObject) {
			// nop
		}

		@Override
		public void onErrorFetching(LanleBexFormatType formatType, int serviceId, LanleBexError errorObject) {
			// nop
		}

		@Override
		public void onErrorUpdateServiceInfoManually(LanleBexError errorObject) {
			// nop
		}

		@Override
		public void onFailToInitialize(LanleBexError errorObject) {
			// nop
		}

		@Override
		public void onChangeState(LanleBexState newState) {
			// nop
		}

	}

}
