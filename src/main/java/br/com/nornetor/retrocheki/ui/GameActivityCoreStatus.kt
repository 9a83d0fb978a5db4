/*
 * Shows a core status message by overwriting the activity's status text state.
 */
package br.com.nornetor.retrocheki.ui

internal fun GameActivity.reportCoreResult(msg: String) {
    statusTextState = msg
}
