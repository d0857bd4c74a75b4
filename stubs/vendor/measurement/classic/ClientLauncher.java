// Stand-in for the classic data-collection SDK's launcher (not served by any registry here, and not
// rebuilt): starting it does nothing, so the classic SDK's path stays inert.
package vendor.measurement.classic;

import android.content.Context;

public final class ClientLauncher {
  private ClientLauncher() {}

  public static void initialise(Context context, String clientAuth) {}
}
