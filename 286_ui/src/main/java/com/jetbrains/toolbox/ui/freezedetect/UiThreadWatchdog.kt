package com.jetbrains.toolbox.ui.freezedetect

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.desktop.showSystemNotification
import com.jetbrains.toolbox.i18n.gettext.I18n
import java.awt.EventQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class UiThreadWatchdog(
  private val coroutineScope: CoroutineScope,
  private val i18n: I18n
) {

  /**
   * 10 matches STALL_TIMEOUT = TICK * 10, so a stall is reported after about 10 s.
   */
  private val stallDetector = StallDetector(10)

  // The fontconfig notification is shown at most once.
  private val fontconfigNotificationShown = AtomicBoolean(false)

  @Volatile
  private var uiThread: Thread? = null

  @Volatile
  private var heartbeatPending = false

  private val heartbeat = Runnable {
    // Runnable runs on the UI thread, so capturing the current thread is enough for the stack.
    uiThread = Thread.currentThread()
    heartbeatPending = false
  }

  fun run() {
    postHeartbeat()
    coroutineScope.launch {
      while (true) {
        delay(TICK)
        // Checked before posting, so the flag still refers to a heartbeat posted at least one tick
        // ago.
        if (stallDetector.onTick(heartbeatPending)) report()
        // Does nothing while the previous heartbeat is still queued.
        postHeartbeat()
      }
    }
  }

  // At most one pending heartbeat at a time, so the queue does not fill up behind a busy UI thread.
  private fun postHeartbeat() {
    if (!heartbeatPending) {
      heartbeatPending = true
      EventQueue.invokeLater(heartbeat)
    }
  }

  private fun report() {
    // Read once so the null check and the stack refer to the same thread.
    val blockedThread = uiThread
    if (blockedThread == null) {
      // uiThread stays null until the first heartbeat runs.
      Logger.warn { "The UI thread has been blocked for $STALL_TIMEOUT. It did not run a heartbeat yet, so its stack is unknown" }
      return
    }

    // Taken from another thread, so it shows where the UI thread is right now.
    val stack = blockedThread.stackTrace
    val loadingFontInfo = Os.isLinux() && isFontconfigStall(stack)
    Logger.warn {
      buildString {
        append("The UI thread '${blockedThread.name}' has been blocked for $STALL_TIMEOUT")
        if (loadingFontInfo) append(
          ". It is loading system fonts. The fontconfig cache may be stale. " +
            "Run '/usr/bin/fc-cache -fv' and restart the Toolbox App"
        )
        for (element in stack) append("\n\tat $element")
      }
    }

    // Only a fontconfig stall on Linux gets a system notification.
    if (loadingFontInfo && fontconfigNotificationShown.compareAndSet(false, true)) {
      showSystemNotification(
        title = i18n.tr("The Toolbox App cannot show its window"),
        message = i18n.tr(
          "Loading system fonts is taking too long. The font cache may be out of date. Run {{command}} in a terminal, then restart the Toolbox App.",
          "command" to "/usr/bin/fc-cache -fv",
        ),
      )
    }
  }
}
