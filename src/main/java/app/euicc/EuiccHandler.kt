/*
 * Holds a nullable EuiccManager next to a DeviceApi and declares no behaviour.
 */
package app.euicc

import android.telephony.euicc.EuiccManager
import app.core.DeviceApi

class EuiccHandler(val euiccManager: EuiccManager?, val deviceApi: DeviceApi)
