/*
 * Declares one call that reads a list of CellInfo from a given TelephonyManager.
 */
package app.sdk.core.data.telephony;

import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import java.util.List;

public interface CellInfoUpdater {

  List<CellInfo> fetchCellInfo(TelephonyManager telephonyManager);

}
