package e.c.a.m

import android.os.Bundle

/** Tells whether a pending job, by its extras, already covers a new one. */
fun interface a {
    fun a(existingExtras: Bundle?, newExtras: Bundle?): Boolean
}
