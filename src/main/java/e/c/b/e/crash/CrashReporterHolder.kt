/*
 * Wraps a CrashReporter so CrashHandler can reach it through one field.
 */
package e.c.b.e.crash

import app.common.crash.CrashReporter

class CrashReporterHolder(val crashReporter: CrashReporter)
