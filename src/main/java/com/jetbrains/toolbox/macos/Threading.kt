package com.jetbrains.toolbox.macos

import java.util.concurrent.CancellationException
import org.tinylog.kotlin.Logger

/**
 * Raise the thread priority to the highest supported by macOS. This may make the thread eligible for more CPU time.
 *
 * Note a high QOS class may also block other threads.
 */
internal fun macosRaiseThreadPriority() {
    try {
        val qos = QosClass.UserInteractive
        // The second argument is the relative priority within the class; 0 means no offset.
        val ret = DarwinPThread.instance.pthread_set_qos_class_self_np(qos.priority, 0)
        // A nonzero result is only logged; the thread keeps its current class.
        if (ret != 0) {
            val thread = Thread.currentThread()
            Logger.warn(
                "Unable to set QoS class ${qos.name} for thread #${thread.id} (${thread.name}) " +
                        "(error code: $ret)"
            )
        }
    } catch (c: CancellationException) {
        // Rethrown so cancellation is not swallowed by the catch-all below.
        throw c
    } catch (t: Throwable) {
        Logger.error(t)
    }
}
