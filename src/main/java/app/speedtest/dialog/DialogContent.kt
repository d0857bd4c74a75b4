package app.speedtest.dialog

/**
 * Title and message of a tip, kept in the tag of the view the tip points at.
 */
data class DialogContent(val title: String, val message: String)
