/*
 * Extension helpers on Logger: each level function wraps its level, message and cause into a
 * LogMessage and hands it to Logger.log, while tag wraps a logger in a TaggedLogger.
 */
package com.jetbrains.app.logger

import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.InvocationKind
import kotlin.contracts.contract

/**
 * Tagging an already tagged logger extends its tag list over the same base instead of nesting, so
 * tag("a").tag("b") gives tags [a, b].
 */
fun Logger.tag(tag: String): Logger = when (this) {
    is TaggedLogger -> TaggedLogger(base, tags + tag)
    else -> TaggedLogger(this, listOf(tag))
}

fun Logger.log(level: Level, message: String?, cause: Throwable?) =
    log(
        LogMessage(
            level = level,
            message = message,
            cause = cause,
        )
    )

fun Logger.error(message: String, cause: Throwable? = null) =
    log(Level.ERROR, message, cause)

/**
 * Logs only the throwable, with a null message.
 */
fun Logger.error(cause: Throwable) =
    log(Level.ERROR, message = null, cause)

fun Logger.warn(message: String, cause: Throwable? = null) =
    log(Level.WARN, message, cause)

fun Logger.info(message: String, cause: Throwable? = null) =
    log(Level.INFO, message, cause)

fun Logger.debug(message: String, cause: Throwable? = null) =
    log(Level.DEBUG, message, cause)

@ExperimentalContracts
inline fun Logger.debug(message: () -> String) {
    contract {
        callsInPlace(message, InvocationKind.AT_MOST_ONCE)
    }
    log(Level.DEBUG, message(), cause = null)
}

fun Logger.trace(message: String, cause: Throwable? = null) =
    log(Level.TRACE, message, cause)
