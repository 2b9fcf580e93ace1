/*
 * Shorthand extensions that pass each severity to Logger.log, while tag wraps the receiver so its
 * messages gain a prefix.
 */
package com.jetbrains.app.daemon.logger

fun Logger.tag(prefix: String): Logger = TaggedLogger(this, prefix)

/**
 * Only a cause is taken, so the message is null.
 */
fun Logger.error(cause: Throwable) {
    log(Level.ERROR, null, cause)
}

fun Logger.warn(message: String, cause: Throwable? = null) {
    log(Level.WARN, message, cause)
}

fun Logger.info(message: String, cause: Throwable? = null) {
    log(Level.INFO, message, cause)
}

fun Logger.debug(message: String, cause: Throwable? = null) {
    log(Level.DEBUG, message, cause)
}

fun Logger.trace(message: String) {
    log(Level.TRACE, message, null)
}
