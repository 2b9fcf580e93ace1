/*
 * Decides at startup whether this process becomes the main instance or a secondary one, by taking
 * a process-wide lock chosen per operating system and then starting the main-instance IPC through
 * an IpcInstanceFactory. tryLockInternal is the shared core: it takes the lock, and if IPC setup
 * then fails, it releases the lock and rethrows. tryLockOrHandleSecondary turns a refused lock, or
 * an IPC report that a main instance already runs, into a secondary instance. lockMainInstance
 * instead retries once a second for up to 60 seconds. Every log line goes to tinylog when it is
 * enabled, otherwise into the bootstrap logger's message list and its writeln output.
 */
package com.jetbrains.toolbox.ipc

import com.jetbrains.toolbox.AppFlavor
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.log.BootstrapLogger
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import org.tinylog.Level
import org.tinylog.kotlin.Logger
import kotlin.time.Duration.Companion.seconds

/**
 *  Manages the lifecycle of the application lock that ensures only one main instance of the application
 *  runs at a time. It also provides methods to acquire and release the lock based on the current operating system.
 */
abstract class ApplicationStartLock {

    /**
     * Returns true when this process now holds the lock; it may throw, which acquireMainInstance
     * logs and rethrows.
     */
    protected abstract fun tryAcquireMainInstance(logger: BootstrapLogger): Boolean

    protected abstract fun releaseMainInstance(logger: BootstrapLogger)

    companion object {

        // Cached lock, read and written only under the companion's monitor in getLock, so
        // concurrent callers share one lock object.
        private var lock: ApplicationStartLock? = null

        // Creates the platform lock lazily on first call and reuses it afterwards. The when covers
        // every OS.Type: Windows gets Win32ApplicationStartLock, while Linux and Mac share the
        // Unix one.
        private fun getLock(): ApplicationStartLock = synchronized(this) {
            lock ?: run {
                val lock = when (OS.type) {
                    OS.Type.Windows -> Win32ApplicationStartLock()
                    OS.Type.Linux,
                    OS.Type.Mac -> UnixApplicationStartLock()
                }

                this.lock = lock

                lock
            }
        }

        private fun acquireMainInstance(instance: ApplicationStartLock, logger: BootstrapLogger): Boolean {
            try {
                val mainInstance = instance.tryAcquireMainInstance(logger)

                val message = "application lock acquired: $mainInstance"
                if (logger.isTinylogEnabled) {
                    Logger.info(message)
                }
                else {
                    logger.messages.add(BootstrapLogger.LogEntry(Level.INFO, message))
                    logger.writeln(Level.INFO, message)
                }

                return mainInstance
            }
            catch (e: Throwable) {
                // Before the failure is logged, logging is switched to tinylog with the secondary
                // flavor; the exception then propagates unchanged to the caller.
                logger.startLoggingWithTinyLog(AppFlavor.SecondaryInstance)

                val message = "Failed to try acquiring the application lock"
                if (logger.isTinylogEnabled) {
                    Logger.error(e, message)
                }
                else {
                    logger.messages.add(BootstrapLogger.LogEntry(Level.ERROR, message, e))
                    logger.writeln(Level.ERROR, "$message\n${e.stackTraceToString()}")
                }
                throw e
            }
        }

        private suspend fun handleMainInstance(
            logger: BootstrapLogger,
            ipcFactory: IpcInstanceFactory,
        ): MainInstance {
            // The IPC main instance is created before tinylog starts with the main flavor. If
            // ipcFactory.main() throws, tryLockInternal switches logging to the secondary flavor
            // instead.
            val main = ipcFactory.main()
            logger.startLoggingWithTinyLog(AppFlavor.MainInstance)

            return main
        }

        private fun handleSecondaryInstance(logger: BootstrapLogger, ipcFactory: IpcInstanceFactory): SecondaryInstance {
            logger.startLoggingWithTinyLog(AppFlavor.SecondaryInstance)

            return ipcFactory.secondary()
        }

        // Returns null when the lock is held elsewhere. A non-null result means this process holds
        // the lock and owns a started main IPC instance.
        internal suspend fun tryLockInternal(
            logger: BootstrapLogger,
            ipcFactory: IpcInstanceFactory,
        ): MainInstance? {
            val lock = getLock()

            val isApplicationLockAcquired = acquireMainInstance(lock, logger)

            if (!isApplicationLockAcquired) {
                return null
            }

            try {
                return handleMainInstance(logger, ipcFactory)
            }
            catch (e: Throwable) {
                logger.startLoggingWithTinyLog(AppFlavor.SecondaryInstance)

                val message = "Failed to start the main instance IPC, releasing the application lock"
                if (logger.isTinylogEnabled) {
                    Logger.warn(e, message)
                }
                else {
                    logger.messages.add(BootstrapLogger.LogEntry(Level.WARN, message, e))
                    logger.writeln(Level.WARN, "$message\n$e")
                }

                // Releasing here keeps the lock held only while a main instance exists, so a later
                // attempt in lockMainInstance can take it again.
                lock.releaseMainInstance(logger)

                throw e
            }
        }

        suspend fun tryLockOrHandleSecondary(logger: BootstrapLogger, ipcFactory: IpcInstanceFactory): IpcStartResult {
            // There are three outcomes. A MainInstance from tryLockInternal becomes the result,
            // and null (lock refused) falls through the elvis to handleSecondaryInstance. An
            // IpcMainInstanceIsAlreadyRunningException yields a secondary instance directly, and
            // any other exception is logged and rethrown.
            return try {
                tryLockInternal(logger, ipcFactory)
            }
            catch (e: Throwable) {
                if (e is IpcMainInstanceIsAlreadyRunningException) {
                    val message = "Application lock was acquired, but main instance is already running. Will be a secondary instance."
                    if (logger.isTinylogEnabled) {
                        Logger.warn(e, message)
                    }
                    else {
                        logger.messages.add(BootstrapLogger.LogEntry(Level.WARN, message, e))
                        logger.writeln(Level.WARN, "$message\n$e")
                    }

                    // This path does not restart tinylog, because tryLockInternal already switched
                    // it to the secondary flavor before rethrowing.
                    ipcFactory.secondary()
                }
                else {
                    val message = "Failed to start the main instance IPC"
                    if (logger.isTinylogEnabled) {
                        Logger.error(e, message)
                    }
                    else {
                        logger.messages.add(BootstrapLogger.LogEntry(Level.ERROR, message, e))
                        logger.writeln(Level.ERROR, "$message\n${e.stackTraceToString()}")
                    }

                    throw e
                }
            } ?: handleSecondaryInstance(logger, ipcFactory)
        }

        // Polls tryLockInternal, logging each attempt number from 0, with a one-second pause after
        // each refusal. Exceptions from tryLockInternal are not caught and end the wait. After 60
        // seconds withTimeoutOrNull yields null, and error() throws IllegalStateException.
        suspend fun lockMainInstance(logger: BootstrapLogger, ipcFactory: IpcInstanceFactory): MainInstance {
            return withTimeoutOrNull(60.seconds) {
                var attempt = 0
                while (true) {
                    val message = "Waiting for the application lock to be acquired (attempt $attempt)"
                    if (logger.isTinylogEnabled) {
                        Logger.info(message)
                    }
                    else {
                        logger.messages.add(BootstrapLogger.LogEntry(Level.INFO, message))
                        logger.writeln(Level.INFO, message)
                    }
                    val result = tryLockInternal(logger, ipcFactory)
                    if (result != null) {
                        return@withTimeoutOrNull result
                    }

                    attempt++
                    delay(1.seconds)
                }
                // The loop ends only through the return above; this gives the block its type.
                @Suppress("UNREACHABLE_CODE") null
            } ?: error("Failed to acquire the application lock in 60 seconds")
        }

        // Releases through the same cached lock object that getLock returns, creating it first if
        // none exists yet.
        internal fun releaseLockForTests(bootstrapLogger: BootstrapLogger) {
            getLock().releaseMainInstance(bootstrapLogger)
        }
    }
}
