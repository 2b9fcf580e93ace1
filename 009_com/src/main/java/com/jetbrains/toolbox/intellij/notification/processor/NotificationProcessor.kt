/*
 * Dispatches an IDE notification to the processor matching its runtime type, running the work as a
 * coroutine in the context passed to the constructor. showNotification returns the launched Job at
 * once. Failures inside the job are logged as warnings and never reach the caller, except
 * interruptions, which end the job silently.
 */
package com.jetbrains.toolbox.intellij.notification.processor

import com.jetbrains.toolbox.intellij.notification.IdeNotification
import com.jetbrains.toolbox.intellij.notification.IdeRestartAvailableNotification
import com.jetbrains.toolbox.intellij.notification.IdeUpdateAvailableNotification
import java.io.InterruptedIOException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class NotificationProcessor(private val restartProcessor: IdeRestartNotificationProcessor,
                            private val updateProcessor: IdeUpdateNotificationProcessor,
                            override val coroutineContext: CoroutineContext) : CoroutineScope {

    /**
     * Callers can join or cancel the returned Job; its dispatcher and any parent Job come from
     * coroutineContext.
     */
    fun showNotification(notification: IdeNotification): Job {
        return launch {
            try {
                when (notification) {
                    is IdeRestartAvailableNotification -> restartProcessor.doSendNotificationAndWait(notification)
                    is IdeUpdateAvailableNotification -> updateProcessor.doSendNotificationAndWait(notification)
                    else -> {
                        // This is caught by the catch below, so an unknown type is only logged,
                        // not rethrown.
                        throw RuntimeException("Unknown notification type provided: ${notification::class.java}")
                    }
                }
            } catch (e: Exception) {
                // Interruptions end the job without a warning; any other exception is logged and
                // swallowed.
                if (e is InterruptedException || e is InterruptedIOException) return@launch
                Logger.warn(e) { "Failed to complete IDE notification. ${e.message}" }
            }
        }
    }

}
