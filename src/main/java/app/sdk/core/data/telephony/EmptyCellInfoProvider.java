/*
 * CellInfoUpdater that ignores the TelephonyManager and always returns a read-only empty Kotlin
 * list, so callers get no cells rather than null.
 */
package app.sdk.core.data.telephony;

import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class EmptyCellInfoProvider
    implements CellInfoUpdater {

  @Override
  public List<CellInfo> fetchCellInfo(TelephonyManager telephonyManager) {
    return CollectionsKt.emptyList();
  }

}
