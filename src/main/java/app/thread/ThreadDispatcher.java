/*
 * Single-method dispatcher taking a Kotlin no-argument function that returns Unit.
 */
package app.thread;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public interface ThreadDispatcher {

  void runOnMain(Function0<Unit> function);

}
