/*
 * Helpers for the Swing event dispatch thread: they run work on it unless the display is headless,
 * raise its priority, and keep a hidden frame alive for a coroutine scope's lifetime.
 */
package com.jetbrains.toolbox.desktop

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.macos.macosRaiseThreadPriority
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import org.tinylog.kotlin.Logger
import java.awt.Dimension
import java.awt.GraphicsEnvironment
import javax.swing.JFrame
import javax.swing.SwingUtilities

fun isEnvironmentHeadless(): Boolean {
  return GraphicsEnvironment.isHeadless()
}

fun invokeLaterIfNeeded(action: () -> Unit) {
  if (isEnvironmentHeadless()) {
    Logger.warn("Skipping action due to headless environment")
    return
  }

  val isAlreadyDispatchThread = SwingUtilities.isEventDispatchThread()
  // On the dispatch thread the action runs at once, synchronously; otherwise it is queued to run
  // later.
  if (isAlreadyDispatchThread) {
    action()
  }
  else {
    SwingUtilities.invokeLater {
      action()
    }
  }
}

fun adjustEdtPriority() {
  // Posted to the queue so that Thread.currentThread() below is the dispatch thread; other systems
  // are left unchanged.
  SwingUtilities.invokeLater {
    if (OS.isMac()) {
      macosRaiseThreadPriority()
    }
    else if (OS.isWindows()) {
      Thread.currentThread().priority = Thread.MAX_PRIORITY
    }
  }
}

fun keepEventQueue(coroutineScope: CoroutineScope) {
  val jFrame = JFrame()
  jFrame.defaultCloseOperation = JFrame.HIDE_ON_CLOSE
  jFrame.size = Dimension(0, 0)
  jFrame.location = java.awt.Point(-1_000_000, -1_000_000)
  jFrame.isVisible = false
  // addNotify makes the unshown frame displayable, which keeps AWT from shutting down its event
  // thread; disposing it when the job completes releases that hold.
  jFrame.addNotify()

  coroutineScope.coroutineContext.job.invokeOnCompletion {
    jFrame.dispose()
  }
}
