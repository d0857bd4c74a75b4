/*
 * Runs one speed test as a chain of measurement tasks. perform queues ping, download and upload
 * tasks, creates the shared SpeedTestResult and starts the ping task. Each task reports back
 * through onTaskFinished, which moves the TaskState on, records connection changes via
 * updateReliability, starts the next queued task and notifies the StateListener. When the queue is
 * empty the state becomes JUST_COMPLETED and finish notifies every CompletionListener. The static
 * stopped flag, which perform clears, halts the chain for all instances at the next callback.
 */
package speedtest.task;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import app.sdk.core.common.DefaultTelephony;
import app.sdk.core.common.TelephonyHelper;
import app.sdk.core.config.ConfigManager;
import app.sdk.core.config.SdkConfig;
import app.sdk.core.server.ServerRegistry;
import app.sdk.core.task.BaseTask;
import app.sdk.core.task.TaskRequest;
import app.sdk.core.task.TaskType;
import speedtest.task.api.ResultTask;
import app.sdk.engine.net.kit.Engine;
import app.sdk.engine.net.kit.monitor.NetworkMonitor;
import app.sdk.engine.net.kit.network.NetworkGeneration;
import app.sdk.engine.net.kit.server.TestServer;
import app.sdk.engine.net.kit.settings.SpeedTestSettings;
import app.sdk.engine.net.kit.telephony.NetworkInfo;
import app.sdk.engine.net.kit.telephony.TelephonyInfo;
import app.sdk.engine.net.kit.telephony.TelephonyInfoFactory;
import app.sdk.engine.net.kit.telephony.TelephonyProvider;
import app.sdk.engine.net.kit.test.result.TestResult;
import app.sdk.engine.net.kit.test.stats.MeasurementStats;
import app.sdk.engine.net.kit.test.task.MeasurementTask;
import app.sdk.engine.net.kit.test.task.PingTask;
import app.sdk.engine.net.kit.test.task.SpeedTestResult;
import app.sdk.engine.net.kit.test.task.download.DownloadTask;
import app.sdk.engine.net.kit.test.task.upload.UploadEndpoint;
import app.sdk.engine.net.kit.test.task.upload.UploadTask;
import app.sdk.util.SdkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Takes care of executing a SpeedTest through starting the tasks implementing Task API and
 * evaluating them in order
 */
public class SpeedTestTask extends BaseTask implements MeasurementTask.Callback,
    ResultTask {

	/**
	 * Static, so one flag serves every instance. Once it is set, onTaskFinished drops callbacks,
	 * so no further task starts and finish is not reached from there.
	 */
	public static volatile boolean stopped = false;

	/**
	 * Notified once the whole test has completed
	 */
	public final List<CompletionListener> listeners = new CopyOnWriteArrayList<>();

	/**
	 * Tasks still to be run, in order
	 */
	public ArrayList<MeasurementTask> pendingTasks = new ArrayList<>();

	/**
	 * Moves one step per finished task in onTaskFinished; volatile so threads other than the
	 * callback thread see the latest phase.
	 */
	public volatile TaskState state = TaskState.NOT_STARTED;

	/**
	 * No-op default; the constructor replaces it only when it is given a non-null listener.
	 */
	public StateListener listener = new StateListener() {

                @Override
                public void onStateChanged(SpeedTestResult result, TaskState state) {
                }
    };

    public final Context context;
	public final TelephonyProvider telephonyProvider;
	public final TestServer testServer;
	public final NetworkMonitor networkMonitor;

    public final ConfigManager configManager;

	public transient SpeedTestSettings settings;

	/**
	 * Shared by all three tasks and by updateReliability. perform creates it fresh, so it is null
	 * before the first run.
	 */
	public SpeedTestResult result;
    /**
     * Created once in the constructor and handed to the matching task on each perform, so reruns
     * reuse the same stats objects.
     */
    public transient MeasurementStats latencyResult;
	public transient MeasurementStats downloadResult;
	public transient MeasurementStats uploadResult;

	public transient NetworkInfo networkInfo;
	public transient TelephonyInfoFactory telephonyInfoFactory;

    /**
     * Read from the remote config in the constructor and passed to the upload task.
     */
    public int      chunkingMethod;
    public int      uploadChunkSize;

    /**
     * Copied from settings in the constructor, so later changes to those settings fields do not
     * reach this task.
     */
    public int autoDownloadCount;
    public int manualDownloadCount;
    public int autoPingCount;
    public int autoUploadCount;
    public int manualUploadCount;
    public int autoDownloadDuration;
    public int pingCount;
    public int uploadCount;

	/**
	 * Uses the app context and the default provider and server, and passes null for the listener,
	 * settings, network info and telephony factory. The null settings are then loaded from config.
	 */
	public SpeedTestTask() {
		this(SdkUtils.appContext, DefaultTelephony.provider, ServerRegistry.Defaults.server, null,
				new NetworkMonitor(SdkUtils.appContext, ServerRegistry.Defaults.server, Engine.getInstance()), null,
				null, null, ConfigManager.getInstance());
	}

	/**
	 * Sets this as the task's callback so that its completion drives onTaskFinished, then appends
	 * the task to the run queue.
	 */
	public final void addTask(MeasurementTask task) {

		task.callback = this;
		pendingTasks.add(task);

	}

	/**
	 * @param settings - may be <code>null</code> to get the default settings
	 *            from {@link SpeedTestSettings}
	 */
	public SpeedTestTask(Context context, TelephonyProvider telephonyProvider,
			TestServer testServer, StateListener listener,
			NetworkMonitor networkMonitor, SpeedTestSettings settings,
			NetworkInfo networkInfo, TelephonyInfoFactory telephonyInfoFactory, ConfigManager configManager) {

		// Settings are resolved first because the count fields below are copied from them.
		if (settings == null) {
			settings = SpeedTestSettings.fromConfig(configManager.config);
		}
		this.configManager = configManager;
		this.settings = settings;
		if (null != listener) {
			this.listener = listener;
		}
		this.context = context;
		this.telephonyProvider = telephonyProvider;
		this.testServer = testServer;
		this.networkMonitor = networkMonitor;

		latencyResult = new MeasurementStats();
		downloadResult = new MeasurementStats();
		uploadResult = new MeasurementStats();
		this.networkInfo = networkInfo;
		this.telephonyInfoFactory = telephonyInfoFactory;

        // Only getInt sits inside the try. A missing or non-integer key, or a null json object,
        // throws there and leaves chunkingMethod at 0.
        JSONObject remoteJson = this.configManager.config.remoteConfig.json;

        int chunkingMethod = 0;
        try {
            chunkingMethod = remoteJson.getInt("cloudfront_chunking_method");
        } catch (Exception ignore) {
            chunkingMethod = 0;
        }
        this.chunkingMethod = chunkingMethod;

        remoteJson = this.configManager.config.remoteConfig.json;

        // Same fallback: any failure while reading the key keeps 1024.
        int uploadChunkSize = 1024;
        try {
            uploadChunkSize = remoteJson.getInt("cloudfront_upload_chunk_size");
        } catch (Exception ignore) {
            uploadChunkSize = 1024;
        }
        this.uploadChunkSize = uploadChunkSize;

        this.autoDownloadCount = settings.autoDownloadCount;

        this.manualDownloadCount = settings.manualDownloadCount;

        this.autoPingCount = settings.autoPingCount;

        this.autoUploadCount = settings.autoUploadCount;

        this.manualUploadCount = settings.manualUploadCount;

        this.autoDownloadDuration = settings.autoDownloadDuration;

        this.pingCount = settings.pingCount;

        this.uploadCount = settings.uploadCount;
	}

	@Override
	public TaskType getType() {
		return TaskType.SPEED;
	}

	@Override
	public TestResult retrieveResult() {
		return result;
	}

	/**
	 * Builds a new snapshot on each call from the current TelephonyManager and the config's
	 * telephony mode and flags; telephonyProvider must be a TelephonyHelper.
	 */
	public final TelephonyInfo buildTelephonyInfo() {

		TelephonyManager telephonyManager = ((TelephonyHelper) telephonyProvider).getTelephonyManager(context);
		SdkConfig config = configManager.config;
		return telephonyInfoFactory.create(telephonyManager, config.getTelephonyMode(), config.getTelephonyFlags());

	}
	
	/**
	 * Called when one pending task's result is available so that the next test is started
	 */
	@Override
	public synchronized void onTaskFinished(SpeedTestResult result) {

        // A stopped test drops the callback before touching state, so nothing further starts.
        if(stopped) return;

		// Trace: when ping finishes, PING_RUNNING becomes DL_PREPARING. When download finishes,
		// DL_PREPARING becomes DL_STARTED, which the next step turns into UL_PREPARING. When
		// upload finishes, the state is UL_STARTED.
		state = state.next();
		// The download sub-states are never kept, so upload always begins from UL_PREPARING.
		if (state == TaskState.DL_STARTED || state == TaskState.DL_RUNNING) {
			state = TaskState.UL_PREPARING;
		}

		// next() stops at the last constant, so a callback after JUST_COMPLETED yields
		// ALREADY_COMPLETED and returns here, which keeps finish from running twice.
		if (state == TaskState.ALREADY_COMPLETED) {
			return;
		}

		// The first call records any change since the last check and stores the new types. The
		// second records only a change that happened between the two calls.
		if (state == TaskState.DL_PREPARING) {

			updateReliability(SpeedTestResult.Phase.LATENCY);
			updateReliability(SpeedTestResult.Phase.DOWNLOAD);

		} else if (state == TaskState.UL_PREPARING) {

			updateReliability(SpeedTestResult.Phase.DOWNLOAD);
			updateReliability(SpeedTestResult.Phase.UPLOAD);

		}

		// The queue order is ping, download, upload, as perform added them; each task receives the
		// same result object.
		if (!pendingTasks.isEmpty()) {

			pendingTasks.remove(0).start(result, SdkUtils.appContext);

		            if (null != listener) {
		                listener.onStateChanged(result, state);
		            }

		} else {

			// Always true at this point, since ALREADY_COMPLETED returned above.
			if (state != TaskState.ALREADY_COMPLETED) {
				state = TaskState.JUST_COMPLETED;
			}

			// A last check covers the upload phase once the final task is done.
			updateReliability(SpeedTestResult.Phase.UPLOAD);
            if (null != listener) {
                listener.onStateChanged(result, state);
            }

			// Checked again because the listener call above, or another thread, may have set
			// stopped.
			if(!stopped) {

                finish();
            }

		}

	}

	/**
	 * Finishes the task and notifies all completion listeners
	 */
	public final void finish() {

		// Marks the task finished first. The copy-on-write list lets a listener remove itself
		// during this loop.
		markFinished();
		for (CompletionListener completionListener : listeners) {
			completionListener.onCompleted();
		}

	}

	/**
	 * Records a connection-change code in the result when the connection type or the cellular
	 * generation differs from the last check. A type change records one code and returns at once.
	 * A generation change is only checked when networkConnection is 0. Same-generation 4G and
	 * unknown previous generations record nothing. The stored connection and network types are
	 * always updated.
	 */
	public void updateReliability(SpeedTestResult.Phase type) {

		// Reads the current connection type and cellular network type. result must already exist,
		// which perform ensures before it starts any task.
		int networkConnection = networkMonitor.getConnectionType(), networkType = networkMonitor
            .getNetworkType(((TelephonyHelper) telephonyProvider).getTelephonyManager(context));

		String callMessage = "updateReliability() called for [" + type + "] with networkConnection = ["
				+ networkConnection + "," + networkType + "]";

		// A change of connection type records 9 when moving to Wi-Fi and 13 otherwise, and skips
		// the generation check for this call.
		if (result.connectionType != networkConnection) {
			if (networkConnection == ConnectivityManager.TYPE_WIFI) {
				result.addConnectionChange(9, type);
			} else {
				result.addConnectionChange(13, type);
			}
			result.connectionType = networkConnection;
			result.networkType = networkType;
			return;
		}

		// On mobile, a changed network type is compared by generation. For example, THREE_G to
		// FOUR_G records 6, and FOUR_G to TWO_G records 12.
		if (result.networkType != networkType
				&& networkConnection == ConnectivityManager.TYPE_MOBILE) {

			NetworkGeneration previous = SdkUtils
                .getNetworkGeneration(result.networkType), current = SdkUtils
                .getNetworkGeneration(networkType);

			String switchMessage = "updateReliability() Generation switch  [" + previous + " , "
					+ current + "]";

			if (previous == NetworkGeneration.TWO_G) {

				if (current == NetworkGeneration.TWO_G) {
					result.addConnectionChange(2, type);
				} else if (current == NetworkGeneration.THREE_G
						|| current == NetworkGeneration.THREE_POINT5_G) {

					result.addConnectionChange(5, type);
				} else if (current == NetworkGeneration.FOUR_G) {

					result.addConnectionChange(7, type);
				} else {

					// 8 covers any current generation outside the listed ones.
					result.addConnectionChange(8, type);
				}

			} else if (previous == NetworkGeneration.THREE_G
					|| previous == NetworkGeneration.THREE_POINT5_G) {

				if (current == NetworkGeneration.TWO_G) {
					result.addConnectionChange(10, type);
				} else if (current == NetworkGeneration.THREE_G
						|| current == NetworkGeneration.THREE_POINT5_G) {
					result.addConnectionChange(3, type);
				} else if (current == NetworkGeneration.FOUR_G) {
					result.addConnectionChange(6, type);
				} else {
					result.addConnectionChange(8, type);
				}
			} else if (previous == NetworkGeneration.FOUR_G) {
				if (current == NetworkGeneration.TWO_G) {
					result.addConnectionChange(12, type);
				} else if (current == NetworkGeneration.THREE_G
						|| current == NetworkGeneration.THREE_POINT5_G) {
					result.addConnectionChange(11, type);
				} else if (current == NetworkGeneration.FOUR_G) {
					String scenarioMessage = "updateReliability() incoherent " +
                            "Scenario = ["
							+ previous + ", " + current
							+ "] How can this be possible?!";
				} else {
					result.addConnectionChange(8, type);
				}
			} else {
				String scenarioMessage = "updateReliability() unhandeled Scenario = [" + previous + ", "
						+ current + "]";
			}
		}

		// Stored even when nothing was recorded, so the next call compares against this reading.
		result.connectionType = networkConnection;
		result.networkType = networkType;

	}

	@Override
	public int getTimeRequired() {
	    return 20000;
	}

	@Override
	public void perform(TaskRequest request) {

        // Cleared first so callbacks from this run are not dropped because of an earlier stop.
        stopped = false;

		// errorHappened lives on the shared enum constants, so flags left from a previous run are
		// cleared here.
		TaskState.reset();
		state = TaskState.NOT_STARTED;

		// Any trigger other than exactly "manual" counts as automatic.
		boolean isManual = request.trigger.equals("manual");

		// Manual runs on Wi-Fi use the manual counts, and manual runs on other connections use the
		// auto ones.
		boolean isWIFI = networkMonitor.getConnectionType() == ConnectivityManager.TYPE_WIFI;
		int networkDownloadCount = isWIFI ? manualDownloadCount : autoDownloadCount;
		int networkUploadCount = isWIFI ? manualUploadCount : autoUploadCount;
		int dlCount = isManual ? networkDownloadCount : autoPingCount;
		int ulCount = isManual ? networkUploadCount : autoDownloadDuration;

		// Tasks are queued in run order, and each gets its own TelephonyInfo snapshot. Download
		// and upload also receive true for automatic runs.
		addTask(new PingTask(settings.pingMode, settings.pingTargets.size(), settings, latencyResult, networkInfo, buildTelephonyInfo()));
		addTask(new DownloadTask(context, ((TelephonyHelper) telephonyProvider).getTelephonyManager(context), testServer,
                dlCount, pingCount, settings, downloadResult, networkInfo, buildTelephonyInfo(), !isManual));
		addTask(new UploadTask(ulCount, uploadCount, settings,
            new UploadEndpoint(context, ((TelephonyHelper) telephonyProvider).getTelephonyManager(context), testServer,
            		Engine.getInstance()), uploadResult, networkInfo, buildTelephonyInfo(), !isManual,
                chunkingMethod, uploadChunkSize));

		// These baseline connection and network types seed the result, so the first
		// updateReliability call compares against them.
		TelephonyManager telephony = ((TelephonyHelper) telephonyProvider).getTelephonyManager(context);
		int connection = networkMonitor.getConnectionType();
		int networkType = networkMonitor.getNetworkType(telephony);
		// The result must exist before the first task starts, since updateReliability compares
		// against its connection and network types.
		result = new SpeedTestResult(connection);
		result.networkType = networkType;
		
		// Only the ping task is started here; onTaskFinished starts the later ones. state is set
		// after start returns.
		pendingTasks.remove(0).start(result, SdkUtils.appContext);
		state = TaskState.PING_RUNNING;
	}
}
