/*
 * Bridges the plugin API's Logger onto the tinylog logging provider registered for the process.
 * The effective level is a StateFlow. It follows the provider's level flow when the provider is a
 * ToolboxLoggingProvider. Otherwise it holds the provider's minimum level, read once at
 * construction. Every logging method first checks isEnabled with its own level and only then
 * passes the entry to the provider, so disabled entries never reach it.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.api.core.diagnostics.LogLevel
import com.jetbrains.toolbox.api.core.diagnostics.Logger
import com.jetbrains.toolbox.common.ToolboxLoggingProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import org.tinylog.Level
import org.tinylog.provider.LoggingProvider
import org.tinylog.provider.ProviderRegistry

internal class LoggerImpl(scope: CoroutineScope) : Logger {

    /**
     * Looked up once per instance. Every log call and the level setup below use this same
     * provider.
     */
    private val provider: LoggingProvider = ProviderRegistry.getLoggingProvider()

    override val effectiveLevel: StateFlow<LogLevel>

    init {
        // A safe cast: any other provider type falls to the fixed-level branch instead of
        // throwing.
        val toolboxProvider = provider as? ToolboxLoggingProvider
        effectiveLevel = if (toolboxProvider != null) {
            // Eagerly starts collecting in the given scope at once. The seed from the provider's
            // current level means value is usable before the flow first emits. Updates stop once
            // that scope is cancelled.
            toolboxProvider.levelFlow
              .map { it.toLogLevel() }
              .stateIn(scope, SharingStarted.Eagerly, toolboxProvider.level.toLogLevel())
        } else {
            // A null tag asks for the untagged minimum. The flow below never changes, so later
            // changes to the provider's level are not seen by this logger.
            val minimumLevel = provider.getMinimumLevel(null)
            MutableStateFlow(minimumLevel.toLogLevel())
        }
    }

    override fun isEnabled(level: LogLevel): Boolean {
        // Enums compare by declaration order. A level passes when it is declared at or after the
        // effective one. Given the shared order noted at the end of the file, an effective INFO
        // lets ERROR through and blocks DEBUG.
        return effectiveLevel.value <= level
    }

    /**
     * The supplier runs only here, after the caller's isEnabled check, so the message is built
     * only for enabled levels.
     */
    private fun log(level: Level, messageSupplier: () -> String, exception: Throwable? = null) {
        provider.log(2, null, level, exception, null, messageSupplier())
    }

    override fun error(exception: Throwable, message: () -> String) {
        if (isEnabled(LogLevel.ERROR)) {
            log(Level.ERROR, message, exception)
        }
    }

    /**
     * String overloads skip the helper and pass the already-built message straight to the
     * provider.
     */
    override fun error(exception: Throwable, message: String) {
        if (isEnabled(LogLevel.ERROR)) {
            provider.log(2, null, Level.ERROR, exception, null, message)
        }
    }

    override fun error(message: () -> String) {
        if (isEnabled(LogLevel.ERROR)) {
            log(Level.ERROR, message)
        }
    }

    override fun error(message: String) {
        if (isEnabled(LogLevel.ERROR)) {
            provider.log(2, null, Level.ERROR, null, null, message)
        }
    }

    override fun warn(exception: Throwable, message: () -> String) {
        if (isEnabled(LogLevel.WARN)) {
            log(Level.WARN, message, exception)
        }
    }

    override fun warn(exception: Throwable, message: String) {
        if (isEnabled(LogLevel.WARN)) {
            provider.log(2, null, Level.WARN, exception, null, message)
        }
    }

    override fun warn(message: () -> String) {
        if (isEnabled(LogLevel.WARN)) {
            log(Level.WARN, message)
        }
    }

    override fun warn(message: String) {
        if (isEnabled(LogLevel.WARN)) {
            provider.log(2, null, Level.WARN, null, null, message)
        }
    }

    override fun info(exception: Throwable, message: () -> String) {
        if (isEnabled(LogLevel.INFO)) {
            log(Level.INFO, message, exception)
        }
    }

    override fun info(exception: Throwable, message: String) {
        if (isEnabled(LogLevel.INFO)) {
            provider.log(2, null, Level.INFO, exception, null, message)
        }
    }

    override fun info(message: () -> String) {
        if (isEnabled(LogLevel.INFO)) {
            log(Level.INFO, message)
        }
    }

    override fun info(message: String) {
        if (isEnabled(LogLevel.INFO)) {
            provider.log(2, null, Level.INFO, null, null, message)
        }
    }

    override fun debug(exception: Throwable, message: () -> String) {
        if (isEnabled(LogLevel.DEBUG)) {
            log(Level.DEBUG, message, exception)
        }
    }

    override fun debug(exception: Throwable, message: String) {
        if (isEnabled(LogLevel.DEBUG)) {
            provider.log(2, null, Level.DEBUG, exception, null, message)
        }
    }

    override fun debug(message: () -> String) {
        if (isEnabled(LogLevel.DEBUG)) {
            log(Level.DEBUG, message)
        }
    }

    override fun debug(message: String) {
        if (isEnabled(LogLevel.DEBUG)) {
            provider.log(2, null, Level.DEBUG, null, null, message)
        }
    }

    /**
     * Still fully functional. The annotation only mirrors the supertype's deprecation of the
     * overloads that take an exception.
     */
    @Deprecated("Deprecated in supertype")
    override fun trace(exception: Throwable, message: () -> String) {
        if (isEnabled(LogLevel.TRACE)) {
            log(Level.TRACE, message, exception)
        }
    }

    @Deprecated("Deprecated in supertype")
    override fun trace(exception: Throwable, message: String) {
        if (isEnabled(LogLevel.TRACE)) {
            provider.log(2, null, Level.TRACE, exception, null, message)
        }
    }

    /**
     * The plain trace overloads are not deprecated and follow the same check-then-forward pattern
     * as the other levels.
     */
    override fun trace(message: () -> String) {
        if (isEnabled(LogLevel.TRACE)) {
            log(Level.TRACE, message)
        }
    }

    override fun trace(message: String) {
        if (isEnabled(LogLevel.TRACE)) {
            provider.log(2, null, Level.TRACE, null, null, message)
        }
    }
}

/** tinylog's levels and the plugin API's carry the same names, in the same order. */
private fun Level.toLogLevel(): LogLevel = LogLevel.valueOf(name)
