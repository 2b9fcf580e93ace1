/*
 * Timer task that hands itself to a callback, which must be assigned before the timer fires.
 */
package com.jetbrains.toolbox

import java.util.TimerTask

class CallbackTimerTask : TimerTask() {
	var callback: ((TimerTask) -> Unit)? = null

	override fun run() {
		// The non-null assertion makes an unset callback fail here instead of being skipped
		// silently.
		callback!!.invoke(this)
	}
}
