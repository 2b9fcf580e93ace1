/*
 * Chooses a Notifier by platform, checking Linux, then Windows, then macOS, and falls back to
 * TinylogLogSink when none match.
 */
package com.jetbrains.toolbox

object LoggerProvider {
    private val strings = arrayOf("u)'", "\u0018'\r\u000e~\\cv\u0012\u0006=@q\u001eW\u0000f")
    val tag: String
        get() = strings[0]
    fun createLogger(context: AppContext2): Notifier {
        return if (PlatformInfo.isLinux) {
            DbusNotifier()
        } else if (PlatformInfo.isWindows) {
            // Only the Windows branch uses the given context.
            LoggingNotifier(context)
        } else if (PlatformInfo.isMac) {
            MacNotificationSender()
        } else TinylogLogSink()
    }
}
