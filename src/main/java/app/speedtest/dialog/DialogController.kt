package app.speedtest.dialog

import android.view.View
import android.view.ViewGroup
import app.speedtest.callback.ReadyCallback

/**
 * Owns the overlay that tips are shown in. A tip waits in readyCallback until an overlay is
 * attached; a shown tip is expanded, can be collapsed to its title and then dismissed.
 */
class DialogController() {

    var container: ViewGroup? = null
        private set

    var readyCallback: ReadyCallback? = null

    private var expanded = false
    private var body: View? = null

    val isReady: Boolean
        get() = container != null

    fun isExpanded(): Boolean = expanded

    /**
     * Gives the controller its overlay and runs a tip that was waiting for it.
     */
    fun attach(overlay: ViewGroup) {
        // The overlay is set before the waiting tip runs, so that tip can show itself straight
        // away.
        container = overlay
        readyCallback?.let {
            // Cleared before onReady(), so the same tip never runs twice and a callback it sets is
            // kept.
            readyCallback = null
            it.onReady()
        }
    }

    /**
     * Puts a dialog view in the overlay, replacing any other, expanded; bodyView is the part
     * collapse hides.
     */
    fun show(dialogView: View, bodyView: View?) {
        // Without an overlay nothing is shown; the caller must attach one first.
        val overlay = container ?: return
        // A view already in this overlay is only expanded again, not re-added. A view elsewhere is
        // removed from its parent first, because addView() throws for a view that still has one.
        if (dialogView.parent !== overlay) {
            (dialogView.parent as? ViewGroup)?.removeView(dialogView)
            overlay.removeAllViews()
            overlay.addView(dialogView)
        }
        body = bodyView
        bodyView?.visibility = View.VISIBLE
        overlay.visibility = View.VISIBLE
        expanded = true
    }

    fun collapse() {
        // The overlay stays visible; only the body is hidden.
        body?.visibility = View.GONE
        expanded = false
    }

    fun dismiss() {
        container?.let {
            it.removeAllViews()
            it.visibility = View.GONE
        }
        body = null
        expanded = false
    }

    /**
     * Moves past the current tip without showing one.
     */
    fun proceed() {
        // Drops a waiting tip as well, so a later attach() will not show it.
        readyCallback = null
        dismiss()
    }
}
