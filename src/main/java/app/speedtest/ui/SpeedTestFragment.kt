/*
 * Runs the speed-test screen: it builds a test runner, lays out the result circles, meteors and
 * progress bar, and animates them through the ping, download and upload phases of a test and on to
 * a results card. onCreate chooses the runner, and onCreateView binds it and wires the views; a
 * tap ends in startTest, which slides the card in and starts the runner 800 ms later. The static
 * updateUi stores each new result and TaskState and runs the one-off animation for that phase. The
 * stateUpdater loop reads the same stored state every UPDATE_DELAY ms to refresh the circle values
 * and colours. First-run tips and the permission prompt share the host's DialogController,
 * replacing its readyCallback before each dialog. resetTest and onDestroyView stop the loop, and
 * onDestroyView also unbinds what onCreateView bound.
 */
package app.speedtest.ui

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.READ_PHONE_STATE
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.PorterDuff
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.RemoteException
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.CheckBox
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout

import java.lang.ref.WeakReference

import app.core.DeviceSdk
import h.a.a.a.a.a.permission.PermissionHelper
import app.speedtest.adapter.SpeedTestDisplay
import app.speedtest.animation.CircleAnimator
import app.speedtest.callback.ActivityCallbacks
import app.speedtest.callback.AnimationEndCallback
import app.speedtest.callback.ReadyCallback
import app.speedtest.callback.ResultHandler
import app.speedtest.callback.TestStateListener
import app.speedtest.control.ApiSpeedTestRunner
import app.speedtest.control.SpeedTestControl
import app.speedtest.control.SpeedTestFactory
import app.speedtest.control.SpeedTestManager
import app.speedtest.control.probe.LatencyProbe
import app.speedtest.control.probe.ThroughputProbe
import app.speedtest.control.result.ResultDetails
import app.speedtest.dialog.DialogContent
import app.speedtest.dialog.MonsterDialog
import app.speedtest.dialog.DialogController
import app.speedtest.model.SpeedTestResult
import app.speedtest.model.performance.Performance
import app.speedtest.model.performance.PerformanceCalculator
import app.speedtest.model.performance.PerformanceMetrics
import app.speedtest.model.performance.AppPerformance
import app.network.NetworkStateLiveData
import app.speedtest.prefs.PreferencesManager
import networkstate.NetworkUiState
import app.speedtest.task.SpeedTestTask
import app.connection.label.Analytics
import app.connection.label.ScreenHelpers
import app.connection.label.PerformanceColors
import app.connection.label.ConnectionLabels
import app.connection.label.TimeLength
import app.sdk.util.SdkUtils
import app.core.DeviceApi
import app.sdk.core.common.telephony.nr.NrStateRegexMatcher
import sdk.device.export.json.ResultJsonWriter
import e.c.b.d.tasks.TaskEventForwarder
import app.remotejob.RemoteJobUseCase
import app.sdk.core.config.ConfigManager
import sdk.engine.test.SpeedTestRun
import speedtest.task.TaskState

import meteor.test.and.grade.internet.connection.speed.Application
import meteor.test.and.grade.internet.connection.speed.R
import meteor.test.and.grade.internet.connection.speed.activities.MainActivity
import meteor.test.and.grade.internet.connection.speed.customviews.Circle
import meteor.test.and.grade.internet.connection.speed.customviews.CircularTextView
import meteor.test.and.grade.internet.connection.speed.customviews.Meteor
import meteor.test.and.grade.internet.connection.speed.customviews.SmoothProgressBar
import meteor.test.and.grade.internet.connection.speed.database.SpeedTestDatabase

class SpeedTestFragment : Fragment() {
    var lastResultId: Long = -1L
    /**
     * Screen size in pixels that all centring and sliding maths use; for example, resetCircle puts
     * a 200 px circle at x = 1080 / 2 - 200 / 2 = 440 on a 1080 px wide screen.
     */
    var screenWidth: Int = 0
    var screenHeight: Int = 0
    /**
     * Read from dimension resources in onCreateView; resetViews negates the right margin for
     * left-to-right layouts before using it as a button offset.
     */
    var buttonRightMargin: Float = 0f
    var buttonBottomMargin: Float = 0f

    /**
     * Colour of the performance level most recently computed by one of the update*Ui methods; the
     * meteor and progress bar are tinted with it.
     */
    var currentColor: Int = 0
    /**
     * Base colour that reset code gives circles, meteors and the progress bar; it is re-read from
     * PerformanceColors in onCreateView and in resetViews.
     */
    var poorColor: Int = 0
    /**
     * True while the intro start button is showing. startTest clears it and takes the card
     * slide-in path, resetTest sets it back after 1 s, and networkStateObserver updates the
     * connection text only while it is true.
     */
    var firstRun: Boolean = true
    /**
     * Scale values taken from performanceCalculator thresholds when a test starts; the circles use
     * them as their maximum and the update*Ui methods pass them to setCircleSpeed.
     */
    var maxPingValue: Int = 0
    var maxAwesomePingValue: Int = 0
    var maxDownloadValue: Int = 0
    var maxUploadValue: Int = 0
    /**
     * Latest result snapshot, written by updateUi and by the resume branch of startTest; the
     * update*Ui methods dereference it with !! inside their try blocks, and onResume reloads
     * latest results only once it is non-null.
     */
    var speedResult: SpeedTestResult? = null
    /**
     * Read with !! by startTest's delayed runnable and by every update*Ui method, so it must be
     * set before a test starts.
     */
    var performanceCalculator: PerformanceCalculator? = null
    var currentPerformance: Performance? = null

    lateinit var resultsAdapter: SpeedTestDisplay
    var resultHandler: ResultHandler? = null
    var testStateListener: TestStateListener? = null

    lateinit var displayMetrics: DisplayMetrics
    lateinit var fakeCircleAnchor: View
    lateinit var testFactory: SpeedTestFactory
    lateinit var remoteTaskUseCase: RemoteJobUseCase
    /**
     * Either ApiSpeedTestRunner or SpeedTestManager, chosen in onCreate from the SDK config; it is
     * bound in onCreateView and unbound in onDestroyView.
     */
    var speedTestRunner: SpeedTestControl? = null

    /**
     * Taken from MainActivity in each onResume; the tip and permission methods dereference it with
     * !!, so they rely on onResume having run.
     */
    var dialogController: DialogController? = null
    lateinit var startButton: Button
    lateinit var permissionChecker: PermissionHelper
    lateinit var permissionGate: DeviceSdk
    /**
     * Read by stateUpdater on each tick to decide which circle to refresh; updateUi is the only
     * shown writer.
     */
    var testState: TaskState = TaskState.NOT_STARTED
    /**
     * Created with no looper argument, so it runs posted work on the looper of the thread that
     * constructs the fragment.
     */
    val handler = Handler()

    var isRtl: Boolean = false
    lateinit var startAgainButton: Button
    lateinit var cardLayout: RelativeLayout
    lateinit var pingCircle: Circle
    lateinit var downloadCircle: Circle
    lateinit var uploadCircle: Circle
    lateinit var pingLabel: CircularTextView
    lateinit var downloadLabel: CircularTextView
    lateinit var uploadLabel: CircularTextView
    lateinit var introPingCircle: Circle
    lateinit var introDownloadCircle: Circle
    lateinit var introUploadCircle: Circle
    lateinit var resultHeader: RelativeLayout
    lateinit var pingMeteor: Meteor
    lateinit var downloadMeteor: Meteor
    lateinit var uploadMeteor: Meteor
    lateinit var progressBar: SmoothProgressBar
    lateinit var closeCardButton: RelativeLayout
    lateinit var resultsRecycler: RecyclerView
    lateinit var headerText: TextView
    lateinit var connectionTypeText: TextView
    lateinit var connectedToText: TextView
    lateinit var addMoreButton: Button
    lateinit var headerLayout: RelativeLayout
    lateinit var refreshLayout: LinearLayout
    var monsterDialog: MonsterDialog? = null
    /**
     * A single reused instance, so that scheduleProgressAnimation can remove a pending post of it
     * before posting it again with a new duration.
     */
    var progressRunnable : ProgressRunnable = ProgressRunnable(0L)
    /**
     * Replaced on each ProgressRunnable run; phase changes cancel it, and completion or reset ends
     * it, so that an old progress sweep does not carry into the next phase.
     */
    var progressAnimator : ObjectAnimator? = null
    /**
     * x of connectedToText captured in onCreateView; animateResultTexts moves both connection
     * texts back to it after sliding them out.
     */
    var connectedToStartX : Float = 0f
    var networkState: NetworkUiState? = null
    lateinit var animationHelper: CircleAnimator
    lateinit var accelerateInterpolator: AccelerateDecelerateInterpolator
    lateinit var decelerateInterpolator: DecelerateInterpolator
    /**
     * In-memory guard, so the data-usage popup check in startTest can show the popup at most once
     * per fragment instance, whatever the stored preference says.
     */
    var dataUsageTipShown = false
    lateinit var networkStateLiveData: LiveData<NetworkUiState>

    /**
     * Re-posts itself every UPDATE_DELAY ms until handler.removeCallbacks(stateUpdater) runs,
     * which happens in onDestroyView, resetTest and the final branch of updateUi.
     */
    val stateUpdater = object : Runnable {
        // The ping phase refreshes the download circle as well as the ping circle. Every other
        // state refreshes nothing, but the runnable still re-posts itself, so the loop keeps
        // running until it is removed.
        override fun run() {
            "run() called ".plus(testState)

            // values are TaskState ordinals
            when (testState.ordinal) {
                TaskState.PING_RUNNING.ordinal -> {
                    updatePingUi()
                    updateDownloadUi()
                }
                TaskState.DL_RUNNING.ordinal -> updateDownloadUi()
                TaskState.UL_RUNNING.ordinal -> updateUploadUi()
            }

            handler.postDelayed(this, UPDATE_DELAY)
        }
    }

    /**
     * Stores each network emission, but rewrites the connection text only while firstRun is true,
     * so a network change during or after a test leaves the shown header alone. It is registered
     * against the view lifecycle, so requireContext() runs only while a view exists.
     */
    val networkStateObserver = Observer<NetworkUiState> { networkState = it; if (firstRun) showConnectionInfo(this, requireContext(), false, it) }

    /**
     * Builds everything that does not need a view: the test factory with its probes and event
     * forwarder, the permission helpers, the network-state LiveData and the runner. onCreateView
     * depends on all of these being set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val context = requireContext()
        remoteTaskUseCase = RemoteJobUseCase(context)
        // Events from the test engine go to the remote job use case through this forwarder;
        // onCreateView binds the use case for each view and onDestroyView unbinds it.
        val eventSink = TaskEventForwarder(remoteTaskUseCase)
        testFactory = SpeedTestFactory(
            Application.getSdkConfig(),
            PreferencesManager.getInstance(),
            eventSink,
            ResultJsonWriter(null),
            LatencyProbe(),
            ThroughputProbe(),
            Application.getServerProvider()
        )
        // The same DeviceSdk instance serves as the SDK gate for the fragment's permission checks
        // and is handed to permissionChecker.
        permissionGate = DeviceSdk()

        // get permission helper
        permissionChecker = PermissionHelper(context, permissionGate)

        // Safe casts give null when a service is missing, and resolveActiveTelephony then returns
        // null instead of failing.
        val telephonyManager: TelephonyManager? =
            (context.applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)

        val activeTelephony: TelephonyManager? = resolveActiveTelephony(context, telephonyManager, permissionChecker)

        val wifiManager =
            (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager)

        val connManager =
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)

        val deviceApi = DeviceApi.getInstance()
        val nrStateMatcher = NrStateRegexMatcher(deviceApi)
        val configManager = ConfigManager.getInstance()
        // Receives its own PermissionHelper built on a fresh DeviceSdk, not the fragment's
        // permissionChecker, so the two do not share state.
        networkStateLiveData = NetworkStateLiveData(
            context,
            activeTelephony,
            connManager,
            wifiManager,
            nrStateMatcher,
            configManager,
            deviceApi,
            NetworkUiState(),
            PermissionHelper(context, DeviceSdk()))

        // Created once for the slide animations; animateCircleToTop and animateIntroCircle build
        // their own CircleAnimator on each call instead.
        animationHelper = CircleAnimator(requireContext())
        accelerateInterpolator = AccelerateDecelerateInterpolator()
        decelerateInterpolator = DecelerateInterpolator()

        val factory = testFactory
        // The API runner is built from the factory's forwarder, writer, probes and server
        // provider, while the manager needs only the preferences. Both are used through the
        // SpeedTestControl interface.
        speedTestRunner = if (factory.sdkConfig.isApiTestEnabled()) {
            ApiSpeedTestRunner(factory.eventForwarder, factory.resultWriter, factory.latencyProbe,
                factory.throughputProbe, factory.serverProvider)
        } else {
            SpeedTestManager(factory.preferences)
        }
    }

    /**
     * Returns a TelephonyManager scoped to the subscription that carries mobile data, or base when
     * that cannot be worked out. The result is null only when base is null. Below API 24 (where
     * createForSubscriptionId first exists), without phone-state permission, or with no
     * SubscriptionManager, base comes back unchanged. Otherwise it scans the active subscriptions:
     * on API 26 and up it takes the first whose scoped manager reports data enabled, and on 24–25
     * it takes the one whose id equals the default data subscription. Two SIMs with ids 1 and 2
     * and data on 2 give base.createForSubscriptionId(2).
     */
    @SuppressLint("MissingPermission", "PrivateApi")
    private fun resolveActiveTelephony(
        context: Context,
        base: TelephonyManager?,
        permissionHelper: PermissionHelper
    ): TelephonyManager? {
        if (base == null) {
            return null
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !permissionHelper.hasPhoneStatePermission()) {
            return base
        }

        val sub = context
            .applicationContext
            .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? SubscriptionManager
            ?: return base

        val subscriptionList = sub.activeSubscriptionInfoList
        // A null entry or a null subscription id makes the lambda return false, so that entry is
        // skipped rather than ending the scan.
        val match = subscriptionList?.firstOrNull { info ->
            val manager = info?.subscriptionId?.let { base.createForSubscriptionId(it) }
                ?: return@firstOrNull false

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.isDataEnabled
            } else {
                SubscriptionManager.getDefaultDataSubscriptionId() == info.subscriptionId
            }
        }

        // The scoped manager is built again for the match rather than kept from inside the lambda;
        // with no match, or a null list, the unscoped base is returned.
        return match?.let { base.createForSubscriptionId(it.subscriptionId) } ?: base
    }

    /**
     * Inflates the layout, looks up every lateinit view and wires the click handlers. The cast of
     * context to ActivityCallbacks throws unless the host implements that interface.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_speedtest, container, false)
        (context as ActivityCallbacks).setSpeedTestFragment(this)

        // get screen information
        displayMetrics = DisplayMetrics()
        // displayMetrics has to be filled here, before loadResults below, which reads widthPixels
        // for the row width.
        requireActivity().windowManager.defaultDisplay.getMetrics(displayMetrics)
        // get rtl status
        isRtl = SdkUtils.isRtl(requireContext())
        buttonRightMargin = resources.getDimension(R.dimen.button_right_margin)
        buttonBottomMargin = requireContext().resources.getDimension(R.dimen.margin_bottom)


        // create button to start test
        startButton = rootView.findViewById(R.id.btStartTest)
        // The tag holds the title and message the monster dialog shows for this button;
        // showLocationTip and showStartTip replace it with their own text.
        startButton.tag = DialogContent(getString(R.string.monster_dialog_title_speedtest),
                getString(R.string.monster_dialog_message_speedtest))
        startButton.setOnClickListener(StartClickListener(this))

        // fake view to calculate position to animate circles
        fakeCircleAnchor = rootView.findViewById(R.id.fakeViewToCalculatePositionToAnimateCircles)

        // create button to start test again
        startAgainButton = rootView.findViewById(R.id.btStartTestAgain)
        // Hidden and disabled until a test ends: the JUST_COMPLETED branch of updateUi and
        // resetTest both turn it back on.
        startAgainButton.alpha = 0f
        startAgainButton.isEnabled = false
        startAgainButton.isClickable = false
        startAgainButton.setOnClickListener(StartAgainClickListener(this))

        resultsRecycler = rootView.findViewById(R.id.recyclerView)
        headerText = rootView.findViewById(R.id.tvHeader)
        connectionTypeText = rootView.findViewById(R.id.connectionTypeTextView)
        connectedToText = rootView.findViewById(R.id.connectedToTextView)
        connectedToText.alpha = 0f
        connectionTypeText.alpha = 0f
        // Captured before the texts are ever slid, so animateResultTexts can move them back to
        // this position.
        connectedToStartX = connectedToText.x

        addMoreButton = rootView.findViewById(R.id.btAddMore)
        addMoreButton.setOnClickListener(AddMoreClickListener(this))

        // views that will display the test results
        pingCircle = rootView.findViewById(R.id.circlePing)
        downloadCircle = rootView.findViewById(R.id.circleDownload)
        uploadCircle = rootView.findViewById(R.id.circleUpload)
        pingLabel = rootView.findViewById(R.id.labelPing)
        downloadLabel = rootView.findViewById(R.id.labelDownload)
        uploadLabel = rootView.findViewById(R.id.labelUpload)

        // views that will be animated together at the beginning of the test
        introPingCircle = rootView.findViewById(R.id.introCirclePing)
        introDownloadCircle = rootView.findViewById(R.id.introCircleDownload)
        introUploadCircle = rootView.findViewById(R.id.introCircleUpload)

        cardLayout = rootView.findViewById(R.id.cardSpeedTest)
        closeCardButton = rootView.findViewById(R.id.rlButtonCloseCard)
        // Disabled from the start; resetTest also sets it transparent and disabled again.
        closeCardButton.isEnabled = false
        closeCardButton.setOnClickListener(CloseCardClickListener(this))

        resultHeader = rootView.findViewById(R.id.layoutResultHeader)
        headerLayout = rootView.findViewById(R.id.layoutHeader)
        refreshLayout = rootView.findViewById(R.id.layoutRefreshTest)
        pingMeteor = rootView.findViewById(R.id.pingMeteor)
        downloadMeteor = rootView.findViewById(R.id.downloadMeteor)
        uploadMeteor = rootView.findViewById(R.id.uploadMeteor)

        progressBar = rootView.findViewById(R.id.pbSpeedTest)

        // view that will display the test results in the recycler view
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        layoutManager.reverseLayout = false
        layoutManager.stackFromEnd = false

        resultsRecycler.layoutManager = layoutManager
        resultsRecycler.setHasFixedSize(true)


        val cardLayoutObserver = cardLayout.viewTreeObserver
        // The global-layout listener gets called again on each layout pass of the card, for as
        // long as it stays registered.
        cardLayoutObserver.addOnGlobalLayoutListener(CardLayoutListener(this))

        // set up results adapter
        loadResults()
        resultsRecycler.itemAnimator = DefaultItemAnimator()

        // only set the listener if this activity implements it
        if (context is ResultHandler) {
            resultHandler = context as ResultHandler
        }

        if (context is TestStateListener) {
            testStateListener = context as TestStateListener
        }


        // get circle colors
        poorColor = PerformanceColors.colorPoor

        // AsyncTask.execute(Runnable) runs InitRunnable off the main thread on AsyncTask's serial
        // executor.
        AsyncTask.execute(InitRunnable(this))

        // update tabs enabled
        val toggleTabs = PreferencesManager.getInstance().shouldToggleTabs()
        val activity = activity
        if (activity is MainActivity) {
            activity.setTabsEnabled(toggleTabs)
        }

        // Observing with viewLifecycleOwner removes the observer when the view is destroyed, so
        // each new view registers again here.
        networkStateLiveData.observe(this.viewLifecycleOwner, networkStateObserver)

        // Bound for each view, as onDestroyView unbinds: the SDK's events and the runner.
        remoteTaskUseCase.bind()
        // The listener is attached before the service is bound; onDestroyView reverses this,
        // clearing the listener before it unbinds.
        speedTestRunner!!.setListener(TestResultListener(this))
        speedTestRunner!!.bindService(requireContext())

        return rootView
    }

    /**
     * Reloads the list into a new adapter and then chooses a follow-up. Result code 2 starts a
     * test at once. Otherwise the refresh hint is shown when the new adapter's item count is not 1
     * and either the code is 1 or the refresh layout is already visible. Any other case hides the
     * hint; for example, code 0 with the refresh layout gone sets hideRefreshHint to true.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        loadResults()
        if (resultCode == 2) {
            startTest()
        } else if (resultsAdapter.itemCount != 1 && (resultCode == 1 || refreshLayout.visibility == View.VISIBLE)) {
            refreshLayout.visibility = View.VISIBLE
            resultsAdapter.hideRefreshHint = false
            resultsAdapter.notifyDataSetChanged()
        } else {
            resultsAdapter.hideRefreshHint = true
        }
    }

    /**
     * Stops the UI loop first, so that no tick runs against views that are going away, then
     * unbinds in the reverse order of onCreateView. A RemoteException from the runner is logged,
     * not thrown.
     */
    override fun onDestroyView() {
        // stop updating test UI
        handler.removeCallbacks(stateUpdater)
        remoteTaskUseCase.unbind()

        val runner = speedTestRunner
        if (runner != null) {
            try {
                runner.setListener(null)
                speedTestRunner!!.unbindService(requireContext())
            } catch (ex: RemoteException) {
                SdkUtils.logException("SpeedtestFragment", ex)
            }
        }

        super.onDestroyView()
    }

    /**
     * Starts the ping phase: the title changes, the loop starts at once with no delay, the ping
     * circle and label appear, and the meteor fades in over 300 ms while sliding 30 dp over 900
     * ms. Nothing happens if the fragment is not active.
     */
    fun startPingTest() {
        if(!ScreenHelpers.isFragmentActive(this)) {
            return
        }
        setTitle(getString(R.string.testing_ping))

        // start updating test UI
        handler.post(stateUpdater)

        // start ping animation
        pingCircle.alpha = 1f
        pingLabel.alpha = 1f
        pingMeteor.startAnimation()
        animateAlpha(pingMeteor, 1f, 300, 0)

        pingMeteor.animate()
                .translationX(ScreenHelpers.dpToPx(requireContext(), 30).toFloat())
                .setDuration(900)
                .setInterpolator(DecelerateInterpolator())
                .start()
    }

    /**
     * When the fragment is not active yet, the tap is retried by posting DelayedStartRunnable 1000
     * ms later on a new Handler; otherwise the first-run tip logic decides what comes next.
     */
    fun onStartClicked() {

        if(!ScreenHelpers.isFragmentActive(this)) {


            Handler().postDelayed(DelayedStartRunnable(this), 1000)
        } else {
            showFirstRunTips()
        }
    }

    /**
     * Resets circle to original position before animation
     */
    fun resetCircle(circle: Circle, circleLabel: CircularTextView) {
        circle.value = 0f
        circle.alpha = 0f


            // Integer division centres the circle: a screen 1081 px wide and a circle 301 px wide
            // give 540 - 150 = 390.
            circle.x = (screenWidth / 2 - circle.width / 2).toFloat()


        // Places the circle above its label and 1.5 bottom margins up; screenHeight 1920, circle
        // 300, label 60 and margin 40 give y = 1920 - 300 - 60 - 60 = 1500.
        circle.y = (screenHeight - circle.height - circleLabel.height - buttonBottomMargin * 1.5f)


        circle.color = poorColor

        circleLabel.alpha = 0f
        circleLabel.x = (screenWidth / 2 - circleLabel.width / 2).toFloat()
        circleLabel.setPerformance(Performance.POOR)
    }

    /**
     * Uses translation rather than x and y, so the offsets are relative to where the layout placed
     * the circle.
     */
    fun setCirclePosition(circle: Circle, x: Float, y: Float) {
        circle.alpha = 1f
        circle.translationX = x
        circle.translationY = y
    }

    /**
     * Resets a meteor to the start of its animation
     *
     * @param meteor the meteor that is to be reset
     */
    fun resetMeteor(meteor: Meteor) {
        meteor.alpha = 0f
        meteor.color = poorColor
        meteor.gradientColor = poorColor
        meteor.value = 1
        meteor.stopAnimation()
        meteor.startAnimation()
    }

    /**
     * Puts every test view back to its pre-test state: circles hidden and centred, meteors parked
     * offscreen, progress at 0, and the header and list hidden off to the right. Nothing happens
     * if the fragment is not active.
     */
    fun resetViews() {
        if(!ScreenHelpers.isFragmentActive(this)) {
            return
        }
        setTitle(getString(R.string.app_name))

        // reset circles
        resetCircle(pingCircle, pingLabel)
        resetCircle(downloadCircle, downloadLabel)
        resetCircle(uploadCircle, uploadLabel)


        // reset meteors
        resetMeteor(pingMeteor)
        // The ping meteor waits at the right edge, a third of the way down; startPingTest then
        // slides it by translation.
        pingMeteor.x  = screenWidth.toFloat()
        pingMeteor.y = (screenHeight / 3).toFloat()


        resetMeteor(downloadMeteor)
        // The download meteor waits 300 px above the top; DL_PREPARING later animates its
        // translationY to DOWNLOAD_METEOR_OFFSET_Y.
        downloadMeteor.y = -300f

        resetMeteor(uploadMeteor)
        // The upload meteor waits against the bottom edge until UL_STARTED animates its
        // translationY to 0.
        uploadMeteor.y = (screenHeight - uploadMeteor.height).toFloat()

        poorColor = PerformanceColors.colorPoor
        currentColor = PerformanceColors.colorPoor
        currentPerformance = Performance.POOR

        // reset progress bar
        progressBar.progress = 0
        // Transparent but VISIBLE: JUST_COMPLETED sets the bar to GONE, and this makes it showable
        // again for the next test.
        progressBar.alpha = 0f
        progressBar.visibility = View.VISIBLE
        progressBar.color = poorColor
        progressBar.indeterminateDrawable.setColorFilter(poorColor, PorterDuff.Mode.SRC_ATOP)

        // reset card
        resultHeader.alpha = 0f

        // reset start again layout
        val headerTextOffset = ScreenHelpers.dpToPx(requireContext(), 20)
        // refresh button offset depends on the layout direction
        val startAgainOffset: Float = if (isRtl) buttonRightMargin else -buttonRightMargin
        // Right-to-left layouts shift the button by the positive margin, left-to-right ones by the
        // negative margin.
        startAgainButton.translationX = startAgainOffset
        startAgainButton.alpha = 1f
        startAgainButton.isEnabled = false
        startAgainButton.isClickable = false

        // hide things that will be animated in
        headerLayout.alpha = 0f
        // Header and list are parked at x = screenWidth, offscreen to the right; at completion the
        // header is set back to x = 0 and the list's translationX is animated to 0, which brings
        // it back to its layout position.
        val width = screenWidth
        headerLayout.x = width.toFloat()
        resultsRecycler.alpha = 0f
        resultsRecycler.x = width.toFloat()
        refreshLayout.visibility = View.GONE
        refreshLayout.translationX = 0f

        // set header text
        val headerTextX = if (isRtl)
            // In right-to-left layouts the header text is right-aligned with a 20 dp inset: a
            // header 1000 px wide, text 300 px wide and a 60 px inset give x = 640; left-to-right
            // layouts just use the inset.
            resultHeader.width - headerText.width - headerTextOffset
        else
            headerTextOffset
        headerText.x = headerTextX.toFloat()
        headerText.alpha = 1f

        addMoreButton.translationX = startAgainOffset
        addMoreButton.alpha = 1f
    }

    /**
     * Moves the ping circle and its label aside to make room for the download circle
     */
    fun movePingCircle() {
        val width = screenWidth
        val pingPosition = ((pingCircle.width - pingLabel.width).toFloat())
        val downloadPosition = width - width / 5.0f - pingCircle.width / 2.0f
        pingCircle.animate()
                .x(downloadPosition)
                .setDuration(500)
                .start()
        pingLabel.animate()
                .x(pingPosition / 2.0f + downloadPosition)
                .setDuration(500)
                .start()
    }

    /**
     * Moves the download circle and its label, not the upload circle, so that their centres sit at
     * one fifth of the width (x = 100 for width 1000 and a 200 px circle). The upload circle stays
     * centred where resetCircle put it.
     */
    fun positionUploadCircle() {
        val width = screenWidth
        downloadCircle.animate()
                .x(width / 5.0f - downloadCircle.width / 2.0f)
                .setDuration(500)
                .start()
        downloadLabel.animate()
                .x(width / 5.0f - downloadLabel.width / 2.0f)
                .setDuration(500)
                .start()
    }

    fun showDownloadResult() {
        // The ping move is posted to run in a later handler message, while the download values are
        // drawn straight away.
        handler.post { movePingCircle() }

        updateDownloadUi()
        downloadCircle.alpha = 1f
        downloadLabel.alpha = 1f
    }

    /**
     * Does nothing when the fragment is detached or the activity has no window.
     */
    fun keepScreenOn(enabled: Boolean) {
        val activity = activity
        if (activity != null) {
            val window = activity.window
            if (window != null) {
                if (enabled) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
            }
        }
    }

    /**
     * Sets the title of the main activity to display test progress
     *
     * @param text the title to show
     */
    fun setTitle(text: String) {
        // The cast throws unless the host is an AppCompatActivity; a missing action bar is
        // tolerated.
        val actionBar = (activity as AppCompatActivity).supportActionBar
        actionBar?.title = text
    }

    /**
     * Creates the results adapter and loads the rated apps into it
     */
    fun loadResults() {
        // Each call makes a new adapter and attaches it at once. Its rows arrive later, when
        // ResultsLoadTask finishes, so right after this call the adapter has not yet received
        // them.
        resultsAdapter = SpeedTestDisplay(R.layout.fragement_speedtest_app_row, requireContext(), displayMetrics.widthPixels)
        resultsRecycler.adapter = resultsAdapter

        resultsAdapter.onResultClickListener = object: SpeedTestDisplay.OnResultClickListener {
            override fun onClick(speedTestResult: SpeedTestResult?) {
            }
        }

        resultsAdapter.onResultActionListener = object: SpeedTestDisplay.OnResultActionListener {

            override fun onRemove(speedTestResult: SpeedTestResult) {
            }

            override fun onOptions(speedTestResult: SpeedTestResult, view: View) {
            }
        }

        // execute() with no executor runs the task on AsyncTask's serial executor.
        ResultsLoadTask(this).execute()
    }

    /**
     * Loads the rated apps into the results adapter
     */
    class ResultsLoadTask(fragment: SpeedTestFragment) :
        AsyncTask<Void, Any?, Any?>() {

        /**
         * A weak reference, so the running task does not keep the fragment alive; if the fragment
         * has been collected, the result is dropped.
         */
        val fragmentRef = WeakReference<SpeedTestFragment>(fragment)

        /**
         * Keeps only non-null apps that have a performance entry. If fewer than 6 remain, one
         * plain Any placeholder is appended. An empty repository therefore yields a list holding
         * just the placeholder.
         */
        override fun doInBackground(vararg params: Void?): Any? {
            val rows: MutableList<Any> = java.util.ArrayList()
            var performance: AppPerformance?
            for (app in Application.getRatedAppRepository().getApps()) {
                performance = null
                if (app != null) {
                    performance = app.performance
                }
                if (performance != null) {
                    rows.add(performance)
                }
            }
            // For example, 4 apps with a performance entry give 5 rows, while 6 or more get no
            // placeholder.
            if (rows.size < 6) {
                val placeholder = Any()
                rows.add(placeholder)
            }

            return rows
        }


        /**
         * Runs on the main thread and fills whichever adapter the fragment holds at that moment,
         * which may be a newer one if loadResults ran again in the meantime.
         */
        override fun onPostExecute(result: Any?) {
            @Suppress("UNCHECKED_CAST")
            val rows = result as List<Any?>

            super.onPostExecute(rows)
            val fragment = fragmentRef.get()
            if (fragment != null) {
                fragment.resultsAdapter.results = rows
                fragment.resultsAdapter.notifyDataSetChanged()
            }
        }
    }


    /**
     * ofInt with a single end value animates from the bar's current progress to 1000 at a steady
     * rate over duration; each run replaces progressAnimator with a new animator.
     */
    inner class ProgressRunnable (var duration: Long) : Runnable {
        override fun run() {
            progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", 1000)
            progressAnimator!!.duration = duration
            progressAnimator!!.interpolator = LinearInterpolator()
            progressAnimator!!.start()
        }
    }

    /**
     * Returns true when fine location is neither granted nor in need of a rationale.
     */
    fun checkLocationPermission(): Boolean {
        // Both permissionGate and permissionChecker.deviceSdk have to report a runtime-permission
        // SDK; if either does not, the method returns false. Granted gives false, and denied with
        // a rationale due also gives false; only denied with no rationale gives true.
        var result = false
        if (permissionGate.isRuntimePermissionSdk()) {
            var alreadyHandled = true
            if (permissionChecker.deviceSdk.isRuntimePermissionSdk()) {
                val hasPermission = permissionChecker.hasPermission(ACCESS_FINE_LOCATION)
                val showRationale = permissionChecker.shouldShowRationale(this,  ACCESS_FINE_LOCATION)
                if (!hasPermission && !showRationale) {
                    alreadyHandled = false
                }
            }
            if (!alreadyHandled) {
                result = true
            }
        }

        return result
    }

    /**
     * Handles only this fragment's own request code. If fine location was granted and sdkInt is at
     * least R, a PermissionGrantedCallback is installed on the dialog controller and runs at once
     * when the controller is ready; dialogController must be set.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == REQUEST_CODE_ACCESS_FINE_AND_PHONE_STATE_PERMISSIONS) {
            if (permissionChecker.hasPermission(ACCESS_FINE_LOCATION) && permissionGate.sdkInt >= Build.VERSION_CODES.R) {
                val controller = dialogController
                val callback = PermissionGrantedCallback(this)
                controller!!.readyCallback = callback
                if (controller.isReady) {
                    callback.onReady()
                }
            }
        }
    }

    /**
     * Returns true when phone state is neither granted nor in need of a rationale,
     * and remembers that the user is being asked for it.
     */
    fun checkPhoneStatePermission(): Boolean {
        // It checks the same way as checkLocationPermission, but also saves the asked-before flag;
        // the flag is written only on the path that returns true.
        if (permissionGate.isRuntimePermissionSdk()) {
            var alreadyHandled = true
            if (permissionChecker.deviceSdk.isRuntimePermissionSdk()) {
                val hasPermission = permissionChecker.hasPermission(READ_PHONE_STATE)
                val showRationale = permissionChecker.shouldShowRationale(this,  READ_PHONE_STATE)
                if (!hasPermission && !showRationale) {
                    alreadyHandled = false
                }
            }
            if (!alreadyHandled) {
                PreferencesManager.getInstance().getPreferences().edit()
                        .putBoolean("pref_has_user_been_asked_to_grant_read_phone_state", true)
                        .apply()
                return true
            }
        }

        return false
    }

    override fun onResume() {
        // The cast requires a MainActivity host. The controller is fetched again on each resume,
        // so the tip methods use the current one.
        dialogController = (activity as MainActivity).dialogController
        if (speedResult != null) {
            // Latest results are read from the DAO on the calling thread, and only after a result
            // has been recorded.
            resultsAdapter.latestResults = SpeedTestDatabase.getInstance(requireContext()).getSpeedDao().getLatestResults()
            resultsAdapter.notifyDataSetChanged()
        }
        super.onResume()
    }


    /**
     * Shows the app-performance tip anchored to the results list, once the controller reports
     * ready. The dialog appears only if the list is fully opaque, the controller is ready, monster
     * dialogs are enabled, the dialog has a container and the anchor's tag is a DialogContent. Its
     * button marks the tip as seen and turns off auto tips.
     */
    fun showAppsTip() {
        // show Got It dialog for apps
        if(!ScreenHelpers.isFragmentActive(this)) {
            return
        }
        val controller = dialogController
        val callback = object : ReadyCallback {
            override fun onReady() {

                if (monsterDialog == null) {
                    monsterDialog = MonsterDialog(dialogController)
                }
                // The same MonsterDialog instance is shared by all tips, so setting the button
                // here replaces whatever listener an earlier tip left on it.
                monsterDialog!!.setPositiveButton(getString(R.string.got_it), View.OnClickListener {
                    PreferencesManager.getInstance().markDialogShown("pref_monster_dialog_apps")
                    if (PreferencesManager.getInstance().areAutoTipsEnabled()) PreferencesManager.getInstance().setAutoTipsEnabled(false)
                })

                val v: View? = resultsRecycler
                if (v != null && v.alpha == 1.0f) {
                    resultsRecycler.tag = DialogContent(getString(R.string.monster_dialog_app_performance_title),
                            getString(R.string.monster_dialog_app_performance_message))

                    val dialog = monsterDialog
                    val anchor: View? = resultsRecycler
                    // The legend is inflated with the application's inflater and no parent, then
                    // added to the dialog's extension layout below.
                    val inflater = Application.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    val legendAwesome = inflater.inflate(R.layout.monster_extension_dialog_legend, null)

                    val awesome = legendAwesome.findViewById<CircularTextView>(R.id.awesomeLegend)
                    awesome.setTextColor(PerformanceColors.colorAwesomeText)

                    val awesomeReduced = legendAwesome.findViewById<CircularTextView>(R.id.awesomeLegendReduced)
                    awesomeReduced.setTextColor(PerformanceColors.colorAwesomeText)
                    val extViews: Array<View?> = arrayOf(legendAwesome)

                    // attach the legend to the dialog and point it at the results list
                    if (dialog!!.controller.isReady && anchor != null
                            && PreferencesManager.getInstance().isMonsterDialogEnabled()
                            && dialog.dialogContainer != null) {
                        // Earlier extensions are cleared first, so that repeated calls do not
                        // stack more than one legend into the dialog.
                        dialog.clearExtensions()
                        dialog.extensionLayout = dialog.dialogView.findViewById(R.id.layoutExtension)
                        for (extView in extViews) {
                            if (extView != null) {
                                dialog.extensionViews.add(extView)
                                dialog.extensionLayout.addView(extView)
                            }
                        }
                        val tag = anchor.tag
                        if (tag != null && tag is DialogContent) {
                            dialog.dialogContainer.visibility = View.VISIBLE
                            dialog.anchorView = anchor
                            dialog.title = tag.title
                            dialog.message = tag.message
                            dialog.showDialog()
                        }
                    }
                }
            }
        }
        // The callback replaces any earlier one on the shared controller, and runs straight away
        // when the controller is already ready.
        controller!!.readyCallback = callback
        if (controller.isReady) {
            callback.onReady()
        }
    }

    /**
     * Shows the appropriate tips for a first run
     */
    fun showFirstRunTips() {
        // A visible start button means the intro screen is showing; an opaque results list means a
        // finished test is on screen. Each case leads to a different tip.
        val fromSpeedTestIntro = startButton.visibility == View.VISIBLE


        if (fromSpeedTestIntro) {
            // monster dialog about requesting location permissions
            when {
                // && short-circuits, so the phone-state check, and its stored flag, runs only when
                // the location check returned true. If neither case of the when applies, no tip is
                // shown and proceed is not called.
                checkLocationPermission() && checkPhoneStatePermission() -> {
                        showLocationTip()
                }
                !PreferencesManager.getInstance().getPreferences()
                    .getBoolean("pref_monster_dialog_run_speedtest", false) -> {
                    // only show this if it hasn't been seen before
                    if(PreferencesManager.getInstance().areAutoTipsEnabled())
                        showStartTip()
                    else
                        dialogController!!.proceed()

                }
            }

        } else if (resultsRecycler != null && resultsRecycler.alpha == 1.0f) {
            // monster dialog about tapping to show apps
            // only show this if it hasn't been seen before
            if (!PreferencesManager.getInstance().getPreferences()
                    .getBoolean("pref_monster_dialog_apps", false)) {
                if(PreferencesManager.getInstance().areAutoTipsEnabled())
                    showAppsTip()
                else
                    dialogController!!.proceed()
            }
        } else {
            // With neither the intro nor the results showing, no tip is displayed; only the shared
            // dialog's button is reset with no listener.
            if (monsterDialog == null) {
                monsterDialog = MonsterDialog(dialogController)
            }
            monsterDialog!!.setPositiveButton(getString(R.string.got_it), null)
        }

        // set flag that first run tips have been shown
        val time = System.currentTimeMillis()
        // These run on every call, whichever branch was taken, as two separate edits that are each
        // applied.
        PreferencesManager.getInstance().getPreferences().edit().putLong("pref_first_start_time", time).apply()
        PreferencesManager.getInstance().getPreferences().edit().putBoolean("pref_is_first_time_launch", false).apply()
    }

    /**
     * Shows the tip that asks for the location and phone state permissions.
     */
    fun showLocationTip() {
        if(!ScreenHelpers.isFragmentActive(this)) {
            return
        }
        val controller = dialogController
        val callback =  object : ReadyCallback {
            override fun onReady() {
                if (monsterDialog == null) {
                    monsterDialog = MonsterDialog(dialogController)
                }

                monsterDialog!!.setPositiveButton(getString(R.string.got_it), object: View.OnClickListener {
                    @SuppressLint("NewApi")
                    override fun onClick(v: View?) {
                        val current = dialogController
                        if (current != null) {
                            when{
                                current.isExpanded() -> current.collapse()
                                else -> current.dismiss()
                            }
                        }

                        if (permissionGate.isRuntimePermissionSdk()) {
                            val permissionsToRequest = ArrayList<String>()
                            permissionsToRequest.add(ACCESS_COARSE_LOCATION)
                            permissionsToRequest.add(ACCESS_FINE_LOCATION)
                            permissionsToRequest.add(READ_PHONE_STATE)
                            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                                permissionsToRequest.add(ACCESS_BACKGROUND_LOCATION)
                            }
                            // The result comes back in onRequestPermissionsResult()
                            requestPermissions(permissionsToRequest.toTypedArray(),
                                REQUEST_CODE_ACCESS_FINE_AND_PHONE_STATE_PERMISSIONS
                            )
                        }
                    }
                })

                // The start button's tag is switched to the permission text before showForView,
                // which anchors the dialog to that button.
                startButton.tag = DialogContent(getString(R.string.speed_test_dialog_button_text),
                        getString(R.string.speed_test_dialog_message_text))

                monsterDialog!!.showForView(startButton, true)
            }
        }

        controller!!.readyCallback = callback
        if (controller.isReady) {
            callback.onReady()
        }
    }

    /**
     * Show the regular speed test welcome monster dialog for the first time.
     */
    fun showStartTip() {
        if(!ScreenHelpers.isFragmentActive(this)) {
            return
        }


        val controller = dialogController
        val callback =  object : ReadyCallback {
                override fun onReady() {
         if (monsterDialog == null) {
                        monsterDialog = MonsterDialog(dialogController)
                    }

                 monsterDialog!!.setPositiveButton(getString(R.string.got_it), object: View.OnClickListener {
                   @SuppressLint("NewApi")
                   override fun onClick(v: View?) {
                     PreferencesManager.getInstance().markDialogShown("pref_monster_dialog_run_speedtest")
                     PreferencesManager.getInstance().setAutoTipsEnabled(false)
                     Analytics.trackEvent("speedtest_fragment",
                            "monster_auto_tips_turned_off",
                            "start_test_dialog")

                        val current = dialogController
                        if (current != null) {
                            when{
                                current.isExpanded() -> current.collapse()
                                else -> current.dismiss()
                            }
                        }
                    }
                })

                // The tag goes back to the same speed-test text that onCreateView set, in case
                // showLocationTip changed it.
                startButton.tag = DialogContent(getString(R.string.monster_dialog_title_speedtest),
                        getString(R.string.monster_dialog_message_speedtest))

                monsterDialog!!.showForView(startButton, true)
            }
        }

        controller!!.readyCallback = callback
        if (controller.isReady) {
            callback.onReady()
        }
    }

    /**
     * Start progress bar animation
     */
    fun scheduleProgressAnimation(durationMillis: Long) {
        if(!ScreenHelpers.isFragmentActive(this)) {
            return
        }
        handler.removeCallbacks(progressRunnable)
        progressRunnable.duration = durationMillis
        handler.postDelayed(progressRunnable, 50)
    }

    /**
     * Starts a test from either screen state. It may first show a data-usage popup and return;
     * otherwise it locks navigation, keeps the screen on, animates views away or in, and after 800
     * ms starts the runner and sets up the ping phase or resumes a test that is already running.
     */
    fun startTest() {

        // count the tests of the past hour
        val now : Long = System.currentTimeMillis()
        val hour = TimeLength.HOUR.getLengthMillis()
        val hourAgo = now - hour

        // Counts the stored results from the last hour; this query runs on the calling thread.
        val resultsCount = SpeedTestDatabase.getInstance(requireContext())
            .getSpeedDao().getResultsSince(hourAgo).size

        // For example, five or more tests in the past hour while on mobile data, with neither
        // guard set, show the popup, and the test does not start from this call.
        val showDataUsagePopup = !dataUsageTipShown
                && !PreferencesManager.getInstance().getPreferences().getBoolean("pref_monster_dialog_data_usage", false)
                && resultsCount >= 5
                && ScreenHelpers.isOnMobileData(requireContext())

        if (showDataUsagePopup) {
            // set this to avoid doing this logic on every test throughout the same activity lifetime
            dataUsageTipShown = true

            val inflater = Application.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val dontAskAgainView = inflater.inflate(R.layout.monster_extension_dont_show_again_checkbox, null)
            val checkBox = dontAskAgainView.findViewById<CheckBox>(R.id.cbDontShowAgain)

            if (monsterDialog == null) {
                monsterDialog = MonsterDialog(dialogController)
            }

            // The popup's confirm and cancel listeners get the checkbox, so they can read its
            // "don't show again" state.
            monsterDialog!!.setPositiveButton(resources.getString(R.string.got_it), DataUsageConfirmListener(this, checkBox))
            monsterDialog!!.setSecondaryButton(getString(R.string.data_usage_button_secondary),
                DataUsageCancelListener(this, checkBox))
            monsterDialog!!.showWithView(getString(R.string.data_usage_title),
                getString(R.string.data_usage_explanation), dontAskAgainView)

            return
        }

        if (dialogController != null) {
            // The dismiss runs 300 ms later, while the card animation is starting.
            handler.postDelayed(object : Runnable {
                override fun run() {
                    dialogController!!.dismiss()
                }
            }, 300)
        }

        // disable tab navigation
        setNavigationEnabled(false)

        keepScreenOn(true)
        startAgainButton.isEnabled = false
        startAgainButton.isClickable = false

        // start test animation
        if (firstRun) {
            firstRun = false
            startButton.visibility = View.GONE

            animateResultTexts()

            // make circles transparent
            introPingCircle.alpha = 0f
            introDownloadCircle.alpha = 0f
            introUploadCircle.alpha = 0f

            // make card visible
            cardLayout.visibility = View.VISIBLE
            cardLayout.animate()
                    .translationY(0f)
                    .setDuration(800)
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            super.onAnimationEnd(animation)
                        }
                    })
                    .start()
        } else {
            // slide the previous results away
            val width = screenWidth
            // Later runs slide the previous results to the right with staggered timing: the ping,
            // download and upload circles start at 20, 120 and 220 ms and last 100, 200 and 300
            // ms, while the list and refresh layout take 500 ms.
            animationHelper.slideView(pingCircle, width.toFloat(),
                    pingCircle.y,
                    START_DELAY_SHORT, 100,
                    null,
                    accelerateInterpolator)
            animationHelper.slideView(downloadCircle, (downloadCircle.x + width.toFloat()),
                    downloadCircle.y,
                    START_DELAY_SHORT + 100, 200,
                    null,
                    accelerateInterpolator)
            animationHelper.slideView(uploadCircle, (width - 10).toFloat(),
                    uploadCircle.y,
                    START_DELAY_SHORT + 200, 300,
                    null,
                    decelerateInterpolator)
            animationHelper.slideView(resultsRecycler, (resultsRecycler.x + width.toFloat()),
                    resultsRecycler.y,
                    START_DELAY_SHORT, 500,
                    null,
                    accelerateInterpolator)
            animationHelper.slideView(refreshLayout,
                    (refreshLayout.x + width.toFloat()),
                    refreshLayout.y,
                    START_DELAY_SHORT, 500,
                    null,
                    accelerateInterpolator)

            animationHelper.slideView(headerText, 150f,
                    headerText.y,
                    START_DELAY_SHORT, ANIMATION_DURATION,
                    null,
                    decelerateInterpolator)
            animationHelper.slideView(addMoreButton,
                    (screenWidth - addMoreButton.width / 2).toFloat(),
                    addMoreButton.y,
                    START_DELAY_SHORT, ANIMATION_DURATION,
                    null,
                    decelerateInterpolator)
            animationHelper.slideView(startAgainButton, (screenWidth - startAgainButton.width / 2).toFloat(),
                    startAgainButton.y, START_DELAY_SHORT,
                    ANIMATION_DURATION,
                    null,
                    decelerateInterpolator)

            animateAlpha(headerText, 0f, ANIMATION_DURATION, START_DELAY_SHORT)
            animateAlpha(addMoreButton, 0f, ANIMATION_DURATION, START_DELAY_SHORT)
            animateAlpha(headerLayout, 0f, ANIMATION_DURATION, START_DELAY_SHORT)
            animateAlpha(startAgainButton, 0f, ANIMATION_DURATION, START_DELAY_SHORT)
            // The list only fades to 0.2 rather than 0, while it is slid offscreen.
            animateAlpha(resultsRecycler, 0.2f, 500, START_DELAY_SHORT)

            animateResultTexts()
        }


        // start the test once the card animation is under way
        handler.postDelayed(object: Runnable {
            // The connection name used for analytics is "" when there is no ConnectivityManager,
            // and "NONE" when there is no active network or a NullPointerException comes from
            // context!!.
            override fun run() {
                var connectionName: String
                try {
                    // get active connection name for analytics
                    val connectivityManager = context!!
                        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
                    if (connectivityManager == null) {
                        connectionName = ""
                    } else {
                        val networkInfo = connectivityManager.activeNetworkInfo
                        connectionName = networkInfo?.typeName ?: "NONE"
                    }
                } catch (e: NullPointerException) {
                    SdkUtils.logException("SpeedtestFragment", e)
                    connectionName = "NONE"
                }

                // track speed test
                Analytics.trackEvent("speedtest_fragment", "run_speedtest", connectionName)
                // start test
                if (!speedTestRunner!!.start()) {
                    Snackbar.make(requireView(), R.string.speed_test_error_message, Snackbar.LENGTH_LONG).show()

                    resetTest()
                    return
                }
                if (testStateListener != null) {
                    testStateListener!!.onSpeedTestStarted()
                }
                // reset views
                if (ScreenHelpers.isFragmentActive(this@SpeedTestFragment)) {
                    pingMeteor.maxValue = 1
                    // The ping scale runs from the AWESOME threshold up to the POOR one: POOR 100
                    // and AWESOME 20 give maxPingValue 100, maxAwesomePingValue 20 and a circle
                    // range of 80. performanceCalculator must be set, because !! here is not
                    // caught.
                    maxPingValue = performanceCalculator!!.getThresholds(Performance.POOR).pingThreshold.toInt()
                    maxAwesomePingValue = performanceCalculator!!.getThresholds(Performance.AWESOME).pingThreshold.toInt()
                    pingCircle.maxValue = maxPingValue - maxAwesomePingValue
                    pingCircle.maxAwesomePingValue = maxAwesomePingValue
                    // Download and upload maxima are the AWESOME thresholds divided by 1000 and
                    // truncated; a threshold of 50000 gives 50.
                    maxDownloadValue = (performanceCalculator!!.getThresholds(Performance.AWESOME).downloadThreshold / 1000).toInt()
                    downloadMeteor.maxValue = 1
                    downloadCircle.maxValue = maxDownloadValue
                    maxUploadValue = (performanceCalculator!!.getThresholds(Performance.AWESOME).uploadThreshold / 1000).toInt()
                    uploadMeteor.maxValue = 1
                    uploadCircle.maxValue = maxUploadValue

                }
                // resetViews runs after the thresholds are set and before any phase is drawn, so
                // the resumed or fresh phase starts from clean views.
                resetViews()

                // if test is running, display current UI state, else display ping test just beginning
                val serverProvider = Application.getServerProvider()
                if (serverProvider.isTestRunning()) {
                    val taskResult = serverProvider.currentResult
                    if (taskResult is ResultDetails) {
                        speedResult = SpeedTestResult(taskResult)
                        // The phase is inferred from which speeds are already positive: download
                        // 12 and upload 0 give DOWNLOAD, which shows the download meteor, moves
                        // the ping circle aside and draws the download circle.
                        val currentState = when {
                            taskResult.uploadSpeed > 0 -> ResultDetails.ResultPhase.UPLOAD
                            taskResult.downloadSpeed > 0 -> ResultDetails.ResultPhase.DOWNLOAD
                            else -> ResultDetails.ResultPhase.PING
                        }
                        // set meteor initial state
                        pingMeteor.alpha = 0f
                        downloadMeteor.alpha = 0f
                        uploadMeteor.alpha = 0f
                        if (currentState == ResultDetails.ResultPhase.PING) {
                            pingMeteor.alpha = 1f
                        } else if (currentState == ResultDetails.ResultPhase.DOWNLOAD) {
                            downloadMeteor.alpha = 1f
                        } else {
                            uploadMeteor.alpha = 1f
                        }

                        // update Ping section of UI
                        updatePingUi()
                        pingCircle.alpha = 1f
                        pingLabel.alpha = 1f
                        if (currentState == ResultDetails.ResultPhase.DOWNLOAD) {
                            showDownloadResult()
                        } else if (currentState == ResultDetails.ResultPhase.UPLOAD) {
                            showDownloadResult()
                            positionUploadCircle()
                            updateUploadUi()
                            uploadCircle.alpha = 1f
                            uploadLabel.alpha = 1f
                        }

                        // start updating test UI
                        handler.postDelayed(stateUpdater, UPDATE_DELAY)
                    } else {
                        // start ping animation
                        startPingTest()
                    }
                } else {
                    // start ping animation
                    startPingTest()
                }

                // reset progress
                progressBar.alpha = 1f
                progressBar.color = poorColor
                progressBar.progress = 0
                // The bar stays indeterminate until DL_PREPARING switches it to a determinate
                // sweep.
                progressBar.isIndeterminate = true
                progressBar.progress = 2000
            }
        },
            800
        )
    }

    /**
     * Animate circle to top of card
     *
     * @param circle - View to animate
     * @param delay  - Amount of time in milliseconds to delay the animation
     */
    fun animateCircleToTop(circle: Circle, delay: Int) {
        // Lifts a circle into the results header over 600 ms after delay. Target y = anchor height
        // / 2 + header height - anchor y - circle height / 4, but never less than the header
        // height. With header 200, anchor height 100 at y 50 and circle 200, 150 is raised to 200.
        val animationHelper = CircleAnimator(requireContext())
        val height = resultHeader.height.toFloat()
        val padding = fakeCircleAnchor.height / 2.0f
        var yOffset = (padding + height - fakeCircleAnchor.y ) - circle.height / 4.0f

        if (yOffset < resultHeader.height) yOffset = resultHeader.height.toFloat()
        animationHelper.moveView(circle, circle.x, yOffset, delay, 600)
    }

    /**
     * Animates the starting top 3 circles to the center of the screen
     *
     * @param circle   The circle to animate
     * @param delay    Delay on the animation
     * @param duration Duration of the animation
     */
    fun animateIntroCircle(circle: Circle, delay: Int, duration: Int) {
        // Moves a circle to the screen centre, using the decelerate_cubic platform interpolator on
        // Lollipop and later and a plain DecelerateInterpolator before that.
        val animationHelper = CircleAnimator(requireContext())

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            animationHelper.interpolator = AnimationUtils.loadInterpolator(requireContext(),
                    android.R.interpolator.decelerate_cubic)
        } else {
            animationHelper.interpolator = DecelerateInterpolator()
        }

        animationHelper.moveView(circle,
                (screenWidth / 2 - circle.width / 2).toFloat(),
                (screenHeight / 2 - circle.height / 2).toFloat(),
                delay, duration)
    }

    /**
     * Draws the current download speed. A negative speed counts as 0, the circle is scaled against
     * maxDownloadValue, and the circle, label, meteor and progress bar are coloured by the
     * computed level. Every exception, including a null speedResult or calculator, is logged and
     * swallowed. Nothing happens if the fragment is not active.
     */
    fun updateDownloadUi() {
        if (!ScreenHelpers.isFragmentActive(this)) {
            return
        }
        try {
            var speed = speedResult!!.downloadSpeed
            if (speed < 0) speed = 0

            ScreenHelpers.setCircleSpeed(Application.getInstance(), downloadCircle, maxDownloadValue, speed, true)
            val performance = performanceCalculator!!.getPerformance(speed, PerformanceMetrics.MetricType.DOWNLOAD)
            currentPerformance = performance


            currentColor = PerformanceColors.getColorForPerformance(performance)
            downloadCircle.changeColor(currentColor, 100)

            downloadLabel.setPerformance(performanceCalculator!!.getPerformance(speed, PerformanceMetrics.MetricType.DOWNLOAD))

            downloadMeteor.changeColor(currentColor)
            progressBar.setColorChangeAnimationDuration(900)
            progressBar.changeColor(currentColor)
        } catch (ex: Exception) {
            SdkUtils.logException("SpeedtestFragment", ex)
        }
    }

    /**
     * Draws the current latency in the same way, but with 30 ms colour animations so that frequent
     * updates keep pace. Only NotFoundException, NullPointerException and IllegalArgumentException
     * are caught; any other exception reaches the caller.
     */
    fun updatePingUi() {
        if (!ScreenHelpers.isFragmentActive(this)) {
            return
        }

        try {
            var latency = speedResult!!.latency
            if (latency < 0) {
                latency = 0
            }

            pingCircle.showPing(latency)
            pingCircle.colorChangeAnimationTime = 30
            val performance = performanceCalculator!!.getPerformance(latency, PerformanceMetrics.MetricType.LATENCY)
            currentPerformance = performance
            currentColor = PerformanceColors.getColorForPerformance(performance)
            pingCircle.changeColor(currentColor, pingCircle.colorChangeAnimationTime)
            pingLabel.setPerformance(performanceCalculator!!.getPerformance(latency, PerformanceMetrics.MetricType.LATENCY))
            pingMeteor.colorAnimationTime = 30
            pingMeteor.changeColor(currentColor)
            progressBar.setColorChangeAnimationDuration(30)
            progressBar.indeterminateDrawable.setColorFilter(currentColor,
                    PorterDuff.Mode.SRC_ATOP)
        } catch (ex: Resources.NotFoundException) {
            SdkUtils.logException("SpeedtestFragment", ex)
        } catch (ex: NullPointerException) {
            SdkUtils.logException("SpeedtestFragment", ex)
        } catch (ex: IllegalArgumentException) {
            SdkUtils.logException("SpeedtestFragment", ex)
        }

    }

    /**
     * Draws the current upload speed against maxUploadValue with the same 100 ms circle and 900 ms
     * bar colour timing as the download; it catches the same three exceptions as updatePingUi.
     */
    fun updateUploadUi() {
        if (!ScreenHelpers.isFragmentActive(this)) {
            return
        }
        try {
            var speed = speedResult!!.uploadSpeed
            if (speed < 0) speed = 0

            ScreenHelpers.setCircleSpeed(Application.getInstance(),uploadCircle, maxUploadValue, speed, true)
            val performance = performanceCalculator!!.getPerformance(speed, PerformanceMetrics.MetricType.UPLOAD)
            currentPerformance = performance
            currentColor = PerformanceColors.getColorForPerformance(performance)
            uploadCircle.changeColor(currentColor, 100)

            uploadLabel.setPerformance(performanceCalculator!!.getPerformance(speed, PerformanceMetrics.MetricType.UPLOAD))
            uploadMeteor.changeColor(currentColor)
            progressBar.setColorChangeAnimationDuration(900)
            progressBar.changeColor(currentColor)
        } catch (ex: Resources.NotFoundException) {
            SdkUtils.logException("SpeedtestFragment", ex)
        } catch (ex: NullPointerException) {
            SdkUtils.logException("SpeedtestFragment", ex)
        } catch (ex: IllegalArgumentException) {
            SdkUtils.logException("SpeedtestFragment", ex)
        }

    }

    fun resetTest() {
        // Sets the engine's global stopped flag before any UI is torn down.
        SpeedTestRun.stopped = true

        // hide everything that shouldn't be shown
        fadeView(uploadMeteor, 0f)
        progressBar.alpha = 0f

        // The loop is removed here, so no tick redraws after the reset.
        handler.removeCallbacks(stateUpdater)

        if (progressAnimator != null && progressAnimator!!.isRunning) {
            // end() rather than cancel() jumps the bar to its final value before resetViews sets
            // it back to 0.
            progressAnimator!!.end()
        }

        // reset view to initial state
        resetViews()

        startAgainButton.isEnabled = true
        startAgainButton.isClickable = true

        // animate card fully offscreen
        cardLayout.animate()
                .translationY(screenHeight.toFloat())
                .setDuration(400)
                .start()

        layoutIntroCircles()

        // wait 1 second before restoring original view
        handler.postDelayed(object : Runnable {
            // One second later the intro is usable again: firstRun is true, the start button is
            // visible and navigation is enabled.
            override fun run() {
                firstRun = true
                startButton.visibility = View.VISIBLE
                setNavigationEnabled(true)
                dialogController?.collapse()
            }
        }, 1000)

        // hide close card button
        closeCardButton.alpha = 0f
        closeCardButton.isEnabled = false

        setTitle(getString(R.string.app_name))
    }

    /**
     * Locks or unlocks the host's tabs and menu during a test. The first child of the tab layout
     * is treated as the strip of tab views. Each tab's clickability is set, and the tab text
     * colours are set once for each tab, always to the same pair. Extra toggles follow the stored
     * preferences.
     */
    fun setNavigationEnabled(enabled: Boolean) {
        val activity = activity
        if (activity != null && activity is MainActivity) {
            val mainActivity = activity
            val scrollView: HorizontalScrollView? = mainActivity.tabLayout
            if (scrollView != null) {
                val tabStrip = scrollView.getChildAt(0) as LinearLayout?
                if (tabStrip != null) {
                    tabStrip.isEnabled = enabled
                    for (i in 0 until tabStrip.childCount) {
                        val tab = tabStrip.getChildAt(i)
                        if (tab != null) {
                            tab.isClickable = enabled
                            if (enabled) {
                                mainActivity.tabLayout
                                        .setTabTextColors(
                                                ContextCompat.getColor(mainActivity, R.color.gray),
                                                ContextCompat.getColor(mainActivity, R.color.white))
                            } else {
                                mainActivity.tabLayout
                                        .setTabTextColors(
                                                ContextCompat.getColor(mainActivity, R.color.disabled_component_during_speedtest),
                                                ContextCompat.getColor(mainActivity, R.color.white))
                            }
                        }
                    }
                }
            }

            // toggle tabs if their pref is set
            if (PreferencesManager.getInstance().shouldToggleTabs()) {
                    mainActivity.setTabsEnabled(enabled)
            }
        }

        // set menu icon color
        val menuActivity = this.activity
        if (menuActivity != null && menuActivity is MainActivity) {

            if (menuActivity.toolbarMenu != null) {
                // Both flags are true only when menuIconWhite differs from enabled, so the icon is
                // swapped only when it does not match yet: white with enabled false switches to
                // the light-blue icon and sets menuIconWhite to false.
                val disableItem = !menuActivity.menuIconWhite || !enabled
                val enableItem = menuActivity.menuIconWhite || enabled
                if (disableItem && enableItem) {
                    menuActivity.menuIconWhite = enabled
        
                    menuActivity.menuButton.setIconResource(if(enabled)
                                             R.drawable.ic_menu_white_36dp
                                            else              R.drawable.ic_menu_light_blue_36dp)
                }
            }

            // toggle menu if its pref is set
            if (PreferencesManager.getInstance().shouldToggleMenu()
                    ) {
                menuActivity.setMenuEnabled(enabled)
            }
        }
    }

    /**
     * Fades a view to the given alpha
     */
    fun fadeView(view: View, alpha: Float) {
        // A 100 ms fade with no delay.
        animateAlpha(view, alpha, 100, 0)
    }

    /**
     * Animate view to desired alpha level over specified delay and duration
     */
    fun animateAlpha(view: View, nextAlpha: Float, animTime: Int, startDelay: Int) {
        // A view's ViewPropertyAnimator keeps its settings between animate() calls, so duration
        // and start delay are set every time rather than left over from an earlier animation.
        view.animate()
            .alpha(nextAlpha)
            .setDuration(animTime.toLong())
            .setStartDelay(startDelay.toLong())
            .start()
    }

    /**
     * Layout the intro circles for the animation
     */
    fun layoutIntroCircles() {
        // Nothing happens if the fragment is not active.
        if (!ScreenHelpers.isFragmentActive(this)) {
            return
        }
        // offset the intro circles
        val shift = ScreenHelpers.getIntroCircleOffset()
        // The intro circles are pushed diagonally apart by translation; a shift of 100 gives ping
        // (+100, -100), download (+100, +100) and upload (-100, +100). After 500 ms they move to
        // the centre over 1000 or 1200 ms.
        setCirclePosition(introPingCircle, shift.toFloat(), (-shift).toFloat())
        setCirclePosition(introDownloadCircle, shift.toFloat(), shift.toFloat())
        setCirclePosition(introUploadCircle, (-shift).toFloat(), shift.toFloat())

        // layout start button
        startButton.x = ((screenWidth/ 2 - startButton.width / 2)).toFloat()
        startButton.y = (screenHeight / 2 - startButton.height / 2).toFloat()
        // animate circles into position
        animateIntroCircle(introPingCircle, 500, 1000)
        animateIntroCircle(introDownloadCircle, 500, 1000)
        animateIntroCircle(introUploadCircle, 500, 1200)
    }

    /**
     * Slides both connection texts to x = 150 while fading them to 0 over 360 ms, starting after
     * 20 ms. When each slide ends, that text is moved back to connectedToStartX, still
     * transparent, until showConnectionInfo makes it opaque again.
     */
    fun animateResultTexts() {
        animationHelper.slideView(connectionTypeText, 150f, connectionTypeText.y,
                        START_DELAY_SHORT, ANIMATION_DURATION,
                        object : AnimationEndCallback {
                            override fun onAnimationEnd() {
                                connectionTypeText.x = connectedToStartX
                            }
                        },
                        decelerateInterpolator)
        animationHelper.slideView(connectedToText, 150f, connectedToText.y,
                        START_DELAY_SHORT, ANIMATION_DURATION,
                        object : AnimationEndCallback {
                            override fun onAnimationEnd() {
                                connectedToText.x = connectedToStartX
                            }
                        },
                        decelerateInterpolator)

        animateAlpha(connectionTypeText, 0.0f, ANIMATION_DURATION, START_DELAY_SHORT)
        animateAlpha(connectedToText, 0.0f, ANIMATION_DURATION, START_DELAY_SHORT)
    }

    companion object {
        const val UPDATE_DELAY = 1034L
        /**
         * Delay in milliseconds used for the slide-out and fade-out animations in startTest and
         * animateResultTexts.
         */
        private const val START_DELAY_SHORT = 20
        /**
         * onRequestPermissionsResult compares against this code.
         */
        private const val REQUEST_CODE_ACCESS_FINE_AND_PHONE_STATE_PERMISSIONS = 1

        /**
         * The translationY the download meteor is animated to in DL_PREPARING.
         */
        const val DOWNLOAD_METEOR_OFFSET_Y = -50.0f
        private const val ANIMATION_DURATION = 360

        @JvmStatic
        fun newInstance(pageNumber: Int): SpeedTestFragment {
            val args = Bundle()
            args.putInt("object", pageNumber)
            val fragment = SpeedTestFragment()
            fragment.arguments = args
            return fragment
        }

        @JvmStatic
        fun updateUi(fragment: SpeedTestFragment, result: SpeedTestResult?, state: TaskState) {

            "updateUi() called with: speedResult = [".plus(result)
                .plus("], state = [")
                .plus(state)
                .plus("]")

            with(fragment) {
                speedResult = result
                testState = state

                // values are TaskState ordinals
                when (state.ordinal) {
                    TaskState.PING_RUNNING.ordinal -> {
                        // Ping values are drawn by stateUpdater; this branch handles only a
                        // failure.
                        if (state.errorHasOccurred()) {
                            fadeView(pingMeteor, 0f)
                        }
                    }

                    TaskState.DL_PREPARING.ordinal -> {
                        updatePingUi()

                        if (state.errorHasOccurred()) {
                            fadeView(downloadMeteor, 0f)
                        }

                        // start download animation
                        if (!state.errorHasOccurred() && ScreenHelpers.isFragmentActive(this)) {
                            pingMeteor.stopAnimation()
                            downloadMeteor.startAnimation()

                            if (progressAnimator?.isRunning == true) {
                                progressAnimator?.cancel()
                            }

                            // The ping circle is moved in a later handler message, while the
                            // download meteor fades in and drops to its offset over 900 ms.
                            handler.post { movePingCircle() }

                            setTitle(getString(R.string.testing_download))

                            fadeView(pingMeteor, 0f)
                            animateAlpha(downloadMeteor, 1f, 300, 0)

                            downloadMeteor.animate()
                                    .translationY(DOWNLOAD_METEOR_OFFSET_Y)
                                    .setDuration(900)
                                    .setInterpolator(DecelerateInterpolator())
                                    .start()

                            animateAlpha(downloadCircle, 1f, 300, 0)
                            animateAlpha(downloadLabel, 1f, 300, 0)

                            progressBar.isIndeterminate = false
                            progressBar.progress = 0
                            progressBar.color = poorColor
                            // A non-null speedResult is required here; its download duration sets
                            // the length of the 0-to-1000 progress sweep that starts 50 ms later.
                            scheduleProgressAnimation(speedResult!!.downloadDuration)
                        }
                    }

                    TaskState.DL_STARTED.ordinal -> updatePingUi()

                    TaskState.DL_RUNNING.ordinal -> {
                        if (state.errorHasOccurred()) {
                            fadeView(downloadMeteor, 0f)
                        }
                    }

                    TaskState.UL_PREPARING.ordinal -> {
                        // Draws the final download value before the upload starts; an upload error
                        // also shows a short toast.
                        updateDownloadUi()
                        if (state.errorHasOccurred()) {
                            Toast.makeText(context, R.string.upload_failed, Toast.LENGTH_SHORT).show()
                            fadeView(uploadMeteor, 0f)
                        }
                    }

                    TaskState.UL_STARTED.ordinal -> {
                        if (state.errorHasOccurred()) {
                            fadeView(uploadMeteor, 0f)
                        } else if (ScreenHelpers.isFragmentActive(this)) {
                            // start upload animation
                            downloadMeteor.stopAnimation()
                            uploadMeteor.startAnimation()
                            setTitle(getString(R.string.testing_upload))
                            fadeView(downloadMeteor, 0f)
                            animateAlpha(uploadMeteor, 1f, 300, 0)

                            uploadMeteor.animate()
                                    .translationY(0f)
                                    .setDuration(900)
                                    .setInterpolator(DecelerateInterpolator())
                                    .start()

                            // Moves the download circle to the left fifth, so the centred upload
                            // circle can fade in.
                            positionUploadCircle()
                            animateAlpha(uploadCircle, 1f, 300, 0)
                            animateAlpha(uploadLabel, 1f, 300, 0)

                            if (progressAnimator?.isRunning == true) {
                                progressAnimator?.cancel()
                            }
                            progressBar.color = poorColor
                            progressBar.isIndeterminate = false
                            progressBar.progress = 0
                            // A non-null speedResult is required; the sweep length is its upload
                            // duration.
                            scheduleProgressAnimation(speedResult!!.uploadDuration)
                        }
                    }

                    TaskState.JUST_COMPLETED.ordinal -> {
                        // The final upload values are drawn even when the fragment is inactive;
                        // everything below needs an active fragment.
                        updateUploadUi()

                        if (ScreenHelpers.isFragmentActive(this)) {
                            // update title
                            setTitle(getString(R.string.speed_test_results))
                            fadeView(uploadMeteor, 0f)
                            progressBar.alpha = 0f

                            // re-enable refresh button
                            startAgainButton.isEnabled = true
                            startAgainButton.isClickable = true

                            // stop waiting to check for updates
                            handler.removeCallbacks(stateUpdater)

                            if (progressAnimator != null && progressAnimator!!.isRunning) {
                                progressAnimator!!.end()
                            }
                            pingMeteor.stopAnimation()
                            downloadMeteor.stopAnimation()
                            uploadMeteor.stopAnimation()
                            progressBar.visibility = View.GONE

                            // The circles go up in the order ping, upload, download, at 0, 200 and
                            // 400 ms.
                            animateCircleToTop(pingCircle, 0)
                            animateCircleToTop(uploadCircle, 200)
                            animateCircleToTop(downloadCircle, 400)
                            resultHeader.animate()
                                    .alpha(1f)
                                    .setDuration(600)
                                    .setStartDelay(300)
                                    .start()

                            headerLayout.x = 0f
                            headerLayout.animate()
                                    .alpha(1f)
                                    .setDuration(600)
                                    .setStartDelay(300)
                                    .start()
                            // The list slides from its parked offscreen position back to
                            // translationX 0 over 750 ms, starting after 700 ms.
                            resultsRecycler.animate()
                                    .alpha(1f)
                                    .setInterpolator(DecelerateInterpolator())
                                    .translationX(0f)
                                    .setDuration(750)
                                    .setStartDelay(700)
                                    .start()
                            animateAlpha(pingLabel, 0f, 50, 0)
                            animateAlpha(downloadLabel, 0f, 50, 0)
                            animateAlpha(uploadLabel, 0f, 50, 0)
                            setNavigationEnabled(true)

                            val controller = dialogController
                            if (controller != null) {
                                if (controller.isExpanded()) {
                                    controller.collapse()
                                } else {
                                    controller.dismiss()
                                }
                            }

                            keepScreenOn(false)
                        }
                    }

                    else -> {

                    }
                }
            }
        }

        @JvmStatic
        fun saveResult(fragment: SpeedTestFragment) {
            // Saving is skipped when the fragment is not active. Otherwise SpeedTestTask runs on
            // AsyncTask's thread-pool executor, so it can run in parallel with other tasks, unlike
            // the serial default used by ResultsLoadTask.
            if (ScreenHelpers.isFragmentActive(fragment)) {
                val speedTestDatabaseDao = SpeedTestDatabase.getInstance(fragment.requireContext()).getSpeedDao()
                val task = SpeedTestTask(fragment.speedResult, SpeedTestHolder(fragment), speedTestDatabaseDao)
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        }

        @JvmStatic
        fun showConnectionInfo(fragment: SpeedTestFragment, context: Context, updateScreenWithNewNetwork: Boolean, networkUiState: NetworkUiState) {
            val connectionString: String = ConnectionLabels.describeConnection(context, networkUiState)

            // set connection info text
            fragment.connectedToText.alpha = 1f
            fragment.connectionTypeText.alpha = 1f
            fragment.connectionTypeText.text = connectionString
            if (updateScreenWithNewNetwork) {
                fragment.connectedToText.setText(R.string.results_text)
            } else {
                fragment.connectedToText.setText(R.string.connected_to_text)
            }
        }

        @JvmStatic
        fun showTestError(fragment: SpeedTestFragment) {
            // requireView() throws if the fragment has no view.
            Snackbar.make(fragment.requireView(), R.string.speed_test_error_message, Snackbar.LENGTH_LONG).show()
        }
    }

}
