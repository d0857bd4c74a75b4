/*
 * Builds one tip card from the custom_dialog layout and hands it to a DialogController, which owns
 * the overlay the card appears in and whether it is expanded. showWithView and showForView set the
 * title and message fields, and showDialog copies them into the views and asks the controller to
 * show the card, replacing anything else in the overlay. Until the controller has an overlay, the
 * card is inflated but showing it does nothing.
 */
package app.speedtest.dialog

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import meteor.test.and.grade.internet.connection.speed.Application
import meteor.test.and.grade.internet.connection.speed.R

/**
 * A tip card shown in the controller's overlay: title, message, optional extension views and up
 * to two buttons. The positive button runs its listener and then dismisses the tip unless the
 * listener already collapsed or dismissed it.
 */
class MonsterDialog(controller: DialogController?) {

    /**
     * A fresh controller has no overlay, so its show() returns at once until attach() is called on
     * it.
     */
    val controller: DialogController = controller ?: DialogController()

    /**
     * Read once here; a later attach() on the controller does not change this value.
     */
    val dialogContainer: ViewGroup? = this.controller.container

    /**
     * attachToRoot is false, so the card only takes the overlay's layout parameters; the
     * controller's show() is what adds it to the overlay.
     */
    val dialogView: View = LayoutInflater.from(dialogContainer?.context ?: Application.getInstance())
        .inflate(R.layout.custom_dialog, dialogContainer, false)

    lateinit var extensionLayout: ViewGroup

    val extensionViews: MutableList<View> = ArrayList()

    var anchorView: View? = null
    var title: String? = null
    var message: String? = null

    /**
     * Each lookup fails with a NullPointerException if custom_dialog lacks the id.
     */
    private val titleView: TextView = dialogView.findViewById<TextView>(R.id.tvDialogTitle)!!
    private val messageView: TextView = dialogView.findViewById<TextView>(R.id.tvDialogMessage)!!
    private val bodyView: View = dialogView.findViewById<View>(R.id.layoutDialogBody)!!
    private val positiveButton: Button = dialogView.findViewById<Button>(R.id.btDialogPositive)!!
    private val secondaryButton: Button = dialogView.findViewById<Button>(R.id.btDialogSecondary)!!

    init {
        extensionLayout = dialogView.findViewById<ViewGroup>(R.id.layoutExtension)!!
        // Tapping the title of a collapsed tip expands it again; the card already sits in the
        // overlay, so show() only makes the body visible.
        titleView.setOnClickListener {
            if (!this.controller.isExpanded()) {
                this.controller.show(dialogView, bodyView)
            }
        }
    }

    fun setPositiveButton(text: String, listener: View.OnClickListener?) {
        positiveButton.text = text
        positiveButton.setOnClickListener { v ->
            listener?.onClick(v)
            if (this.controller.isExpanded()) {
                this.controller.dismiss()
            }
        }
    }

    fun setSecondaryButton(text: String, listener: View.OnClickListener) {
        secondaryButton.text = text
        // The secondary button becomes visible only once it is given a listener here.
        secondaryButton.visibility = View.VISIBLE
        secondaryButton.setOnClickListener { v ->
            listener.onClick(v)
            if (this.controller.isExpanded()) {
                this.controller.dismiss()
            }
        }
    }

    fun clearExtensions() {
        // Views are removed from whichever parent holds them, so the same view can be passed to
        // showWithView again.
        for (view in extensionViews) {
            (view.parent as? ViewGroup)?.removeView(view)
        }
        extensionViews.clear()
    }

    /**
     * Shows a tip with one extra view under the message.
     */
    fun showWithView(title: String, message: String, extension: View) {
        clearExtensions()
        extensionViews.add(extension)
        extensionLayout.addView(extension)
        this.title = title
        this.message = message
        showDialog()
    }

    /**
     * Shows the tip kept in the anchor's tag (a DialogContent); without one nothing is shown.
     */
    fun showForView(anchor: View, animate: Boolean) {
        // A tag that is not a DialogContent leaves anchorView, title and message as they were.
        val content = anchor.tag as? DialogContent ?: return
        anchorView = anchor
        title = content.title
        message = content.message
        showDialog()
        if (animate) {
            // Set after show() so the card starts invisible in the overlay and fades in over 300
            // ms.
            dialogView.alpha = 0f
            dialogView.animate().alpha(1f).setDuration(300).start()
        }
    }

    fun showDialog() {
        titleView.text = title
        messageView.text = message
        controller.show(dialogView, bodyView)
    }
}
