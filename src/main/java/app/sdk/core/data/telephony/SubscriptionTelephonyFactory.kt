/*
 * Looks up the default data subscription and its TelephonyManager, then registers the shared
 * listener on that manager. It hands both to a new TelephonyRepository along with the other
 * dependencies. Each create call repeats the lookup and the registration.
 */
package app.sdk.core.data.telephony

import android.annotation.SuppressLint
import android.content.Context
import android.telephony.PhoneStateListener
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import app.core.DeviceSdk
import app.core.ParentApplication
import app.sdk.core.domain.permission.PermissionSource
import app.sdk.core.domain.subscription.TelephonySubscriptions
import app.storage.NetworkStateRepository

/**
 * Each repository reads the TelephonyManager of the default data subscription (the device's
 * default manager when there is none or below API 24), and phoneState is registered on it for
 * service state and signal strength.
 */
class SubscriptionTelephonyFactory(
    private val context: Context,
    private val deviceSdk: DeviceSdk,
    private val parentApplication: ParentApplication,
    private val permissionChecker: PermissionSource,
    private val telephonySubscriptions: TelephonySubscriptions,
    private val phoneState: SdkListener?,
    private val networkStateRepository: NetworkStateRepository,
    private val networkGenerationChecker: NetworkGenerationChecker,
    private val cellsInfoRepository: CellsInfoRepository,
) : TelephonyFactory {

    @Suppress("DEPRECATION")
    @SuppressLint("NewApi")
    override fun create(): TelephonyRepository {
        // This may be null when the service is missing; every later call on it is then skipped,
        // and the repository receives null.
        val defaultManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        var subscriptionId = SubscriptionManager.INVALID_SUBSCRIPTION_ID
        var telephonyManager = defaultManager
        if (deviceSdk.isApi24OrAbove()) {
            // The id stays INVALID_SUBSCRIPTION_ID below 24, or when there is no default data
            // subscription. It is passed to the repository as is.
            subscriptionId = SubscriptionManager.getDefaultDataSubscriptionId()
            if (subscriptionId != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                // Example: a default data subscription of 2 gives a manager scoped to subscription
                // 2. A null default manager stays null.
                telephonyManager = defaultManager?.createForSubscriptionId(subscriptionId)
            }
        }
        // Registration happens before the repository is built, so the listener can already hold
        // updates when the repository first reads it.
        if (phoneState != null) {
            telephonyManager?.listen(
                phoneState,
                PhoneStateListener.LISTEN_SERVICE_STATE or PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
            )
        }
        return TelephonyRepository(
            deviceSdk,
            parentApplication,
            telephonyManager,
            permissionChecker,
            telephonySubscriptions,
            phoneState,
            networkStateRepository,
            networkGenerationChecker,
            cellsInfoRepository,
            subscriptionId,
        )
    }
}
