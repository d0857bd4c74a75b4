// Stand-in for the classic data-collection SDK's status check (not served by any registry here, and
// not rebuilt): the classic SDK never runs.
package vendor.measurement.classic.state;

import android.content.Context;

public final class SdkStatus {
  private SdkStatus() {}

  public static boolean isRunning(Context context) {
    return false;
  }
}
