/*
 * Routes work onto Swing's event dispatch thread, raises that thread's priority on macOS and
 * Windows, and holds the AWT event queue open with a hidden frame tied to a coroutine job. In
 * headless environments, actions passed to invokeLaterIfNeeded are skipped.
 */
package com.jetbrains.toolbox.desktop.threading

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.macos.macosRaiseThreadPriority
import java.awt.Dimension
import java.awt.GraphicsEnvironment
import java.awt.Point
import javax.swing.JFrame
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import org.tinylog.kotlin.Logger

fun isEnvironmentHeadless() = GraphicsEnvironment.isHeadless()

/**
 * Runs the action at once when already on the EDT; otherwise it is queued behind pending events.
 */
fun invokeLaterIfNeeded(action: () -> Unit) {
    if (isEnvironmentHeadless()) {
        Logger.warn("Skipping action due to headless environment")
        return
    }

    if (SwingUtilities.isEventDispatchThread()) {
        action()
    } else {
        SwingUtilities.invokeLater {
            action()
        }
    }
}

fun adjustEdtPriority() {
    SwingUtilities.invokeLater {
        when {
            Os.isMac -> {
                macosRaiseThreadPriority()
            }

            Os.isWindows -> {
                // 10 equals Thread.MAX_PRIORITY.
                Thread.currentThread().priority = 10
            }
        }
    }
}

// An invisible, off-screen frame that lives until the scope's job completes.
fun keepEventQueue(coroutineScope: CoroutineScope) {
    val frame = JFrame().apply {
        defaultCloseOperation = JFrame.HIDE_ON_CLOSE
        size = Dimension(0, 0)
        location = Point(-1_000_000, -1_000_000)
        isVisible = false
        // Creates the native peer without showing the frame, which makes it displayable.
        addNotify()
    }

    // Runs on normal, cancelled or failed completion.
    coroutineScope.coroutineContext.job.invokeOnCompletion { frame.dispose() }
}
