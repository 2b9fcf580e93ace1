/*
 * Wraps another logger and puts the bracketed name in front of each message before passing the
 * call to base.
 */
package com.jetbrains.app.daemon.logger

class TaggedLogger(private val base: Logger, private val name: String) : Logger {
    override fun log(level: Level, message: String?, cause: Throwable?) {
        base.log(level, "[$name] $message", cause)
    }
}
