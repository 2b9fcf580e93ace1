/*
 * Watches one registry key on its own daemon thread and runs the callback each time a value
 * directly under that key is set; valueName appears only in the thread name and log text. The
 * constructor starts the thread, which opens the key and then loops: it arms a one-shot change
 * notification, waits on either the change event or the stop event, and calls back. close() sets
 * the flag, signals the stop event and interrupts the thread, and the thread releases the key and
 * both events in its finally block. Both threads touch the stop event, so its handle is closed
 * only once, under this object's lock.
 */
package com.jetbrains.app.os.win

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import com.sun.jna.platform.win32.Advapi32
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Win32Exception
import com.sun.jna.platform.win32.WinBase
import com.sun.jna.platform.win32.WinError
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.platform.win32.WinReg.HKEY
import com.sun.jna.platform.win32.WinReg.HKEYByReference
import kotlin.concurrent.thread

private val LOG: Logger = Logger.tag("RegValueWatcher")

class RegValueWatcher(
    private val hkey: HKEY,
    private val subKey: String,
    private val valueName: String,
    private val callback: () -> Unit
) : AutoCloseable {

    private val watcherThread: Thread
    // Volatile so the watcher thread sees close() without locking; the thread reads it at each
    // loop pass and again before each callback.
    @Volatile private var closed: Boolean = false
    // Signalled by close() to wake the watcher thread; released by the watcher thread when it ends.
    private val stopEvent: WinNT.HANDLE = Kernel32.INSTANCE.CreateEvent(null, true, false, null)
    // Guarded by this.
    private var stopEventOpen: Boolean = true

    init {
        watcherThread = thread(
            start = true,
            isDaemon = true,
            name = "Registry Watcher: $hkey\\$subKey\\$valueName"
        ) {
            val phkKeyRef = HKEYByReference()
            val openResult = Advapi32.INSTANCE.RegOpenKeyEx(
                hkey,
                subKey,
                0,
                WinNT.KEY_READ,
                phkKeyRef
            )
            if (openResult != WinError.ERROR_SUCCESS) {
                LOG.warn("Failed to open registry key for watching: $hkey\\$subKey - ${Win32Exception(openResult).message}")
                // The loop's finally is never reached on this path, so the stop event has to be
                // released here.
                releaseStopEvent()
                return@thread
            }

            // An auto-reset event (second argument false), so each successful wait consumes the
            // signal and nothing has to reset it before the next notification is armed.
            val changeEvent = Kernel32.INSTANCE.CreateEvent(null, false, false, null)
            try {
                // RegNotifyChangeKeyValue fires only once, so it is re-armed on every pass. With
                // watchSubtree false, changes in subkeys do not wake the thread.
                while (!closed && !Thread.currentThread().isInterrupted) {
                    // Signals changeEvent when a value in the key changes
                    val changeResult = Advapi32.INSTANCE.RegNotifyChangeKeyValue(
                        phkKeyRef.value,
                        false,
                        WinNT.REG_NOTIFY_CHANGE_LAST_SET,
                        changeEvent,
                        true
                    )
                    if (changeResult != WinError.ERROR_SUCCESS) {
                        LOG.warn("Failed to wait for registry changes: $hkey\\$subKey - ${Win32Exception(changeResult).message}")
                        break
                    }
                    // Blocks until a value in the key changes or close() signals the stop event
                    val waitResult = Kernel32.INSTANCE.WaitForMultipleObjects(
                        2, arrayOf(changeEvent, stopEvent), false, WinBase.INFINITE
                    )
                    // WAIT_OBJECT_0 means index 0 (changeEvent) fired. The stop event
                    // (WAIT_OBJECT_0 + 1) or a failed wait ends the loop.
                    if (waitResult != WinBase.WAIT_OBJECT_0) {
                        break
                    }

                    // A change can arrive at the same moment close() runs, so the flag is checked
                    // again to skip callbacks after close.
                    if (!closed) {
                        try {
                            callback()
                        } catch (t: Throwable) {
                            // A throwing callback is logged and watching continues, so a single
                            // failure does not stop later notifications.
                            LOG.warn("Error in registry value watcher callback: ${t.message}", t)
                        }
                    }
                }
            } finally {
                Advapi32.INSTANCE.RegCloseKey(phkKeyRef.value)
                if (changeEvent != null) Kernel32.INSTANCE.CloseHandle(changeEvent)
                releaseStopEvent()
                LOG.debug { "Registry watcher stopped: $hkey\\$subKey\\$valueName" }
            }
        }
    }

    // Shares the lock with close(). Once this has closed the handle, close() sees stopEventOpen
    // false and does not call SetEvent.
    private fun releaseStopEvent() {
        synchronized(this) {
            if (stopEventOpen) {
                Kernel32.INSTANCE.CloseHandle(stopEvent)
                stopEventOpen = false
            }
        }
    }

    override fun close() {
        closed = true
        synchronized(this) {
            // If the watcher thread has already released the event, it has ended or is ending, so
            // only the interrupt is left to do.
            if (stopEventOpen) Kernel32.INSTANCE.SetEvent(stopEvent)
        }
        watcherThread.interrupt()
    }
}
