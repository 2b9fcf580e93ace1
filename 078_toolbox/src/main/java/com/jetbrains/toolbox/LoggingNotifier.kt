/*
 * Notifier that writes info and error messages unchanged to the context's logger and ignores tick
 * and progress events.
 */
package com.jetbrains.toolbox

class LoggingNotifier(private val context: AppContext2) : Notifier {
    override fun notifyInfo(message: String) {
        context.logger.write(message)
    }

    override fun notifyError(message: String) {
        context.logger.write(message)
    }

    override fun onTick(value: Long) {
    }

    override fun onEvent(state: ProgressState) {
    }
}
