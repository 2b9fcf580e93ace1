/*
 * Shows Compose snackbars through a SnackbarHostState that connect must supply; until then,
 * showSnackbar and closeSnackbar poll every 100 ms. showSnackbar first registers the ID under the
 * mutex. It rejects IDs already queued and, for competing snackbars, IDs closed within the last 3
 * seconds. It then calls the host state with up to 10 attempts. Whether that returns or throws,
 * the ID is released and a competing close time recorded, and a result is emitted on results only
 * when the info has a notification type. closeSnackbar dismisses the visible snackbar only if its
 * message matches and its ID is still registered.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.material.SnackbarDuration
import androidx.compose.material.SnackbarHostState

import com.jetbrains.toolbox.InAppNotificationDuration
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.SnackbarManager

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

import name.kropp.kotlinx.gettext.I18n

import org.tinylog.kotlin.Logger

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

class SnackbarManagerImpl(override val i18n: I18n) : SnackbarManager {
  /**
   * Volatile so that the write in connect is seen by coroutines polling in waitForInitialization
   * on other threads.
   */
  @Volatile
  private lateinit var connectedState: SnackbarHostState
  private val mutex = Mutex()
  /**
   * IDs currently waiting or showing; read and written only under mutex, together with the
   * close-time map.
   */
  private val snackbarIds = mutableSetOf<String>()
  /**
   * Last close time per competing ID; entries are overwritten on each close and never removed.
   */
  private val competingSnackbarIdsToCloseTimes = mutableMapOf<String, Instant>()

  private val _results = MutableSharedFlow<Pair<FusEnums.NotificationType, SnackbarResult>>()
  val results: Flow<Pair<FusEnums.NotificationType, SnackbarResult>> = _results.asSharedFlow()

  fun connect(snackbarHostState: SnackbarHostState) {
    connectedState = snackbarHostState
  }

  override suspend fun showSnackbar(info: SnackbarInfo): SnackbarResult {
    waitForInitialization()
    mutex.withLock {
      if (snackbarIds.contains(info.id)) {
        Logger.debug("Snackbar with ID=${info.id} is already queued, ignoring the duplicate")
        return SnackbarResult.NoAction
      }
      if (info.competing && competingSnackbarIdsToCloseTimes.containsKey(info.id)) {
        val closeTime = competingSnackbarIdsToCloseTimes.getValue(info.id)
        // Example: closed at t=0, a repeat at t=2s is ignored because 3s >= 2s, while one at t=4s
        // is shown.
        if (closeTime + ignoreCompetingSnackbarDuration >= Clock.System.now()) {
          Logger.debug("Snackbar with ID=${info.id} has just been shown, ignoring the duplicate")
          return SnackbarResult.NoAction
        }
      }

      snackbarIds += info.id
    }

    // The finally block frees the ID even if showing is cancelled or throws, so the same ID can be
    // queued again later.
    val snackbarResult = try {
      // Up to 10 attempts 500 ms apart; only an IllegalStateException leads to another attempt.
      retry(10, 500.milliseconds) {
        Logger.debug("Trying to show a snackbar with ID=${info.id}")
        connectedState.showSnackbar(
          info.legacyMessage,
          info.legacyActionLabel,
          info.duration.let {
            when (it) {
              InAppNotificationDuration.Short -> SnackbarDuration.Short
              InAppNotificationDuration.Long -> SnackbarDuration.Long
              InAppNotificationDuration.Indefinite -> SnackbarDuration.Indefinite
            }
          })
      }.normalize()
    } finally {
      mutex.withLock {
        clearSnackbar(info)
      }
    }

    info.notificationType?.let { type ->
      _results.emit(type to snackbarResult)
    }

    return snackbarResult
  }

  private tailrec suspend fun waitForInitialization() {
    if (!this::connectedState.isInitialized) {
      delay(100.milliseconds)
      waitForInitialization()
    }
  }

  override suspend fun closeSnackbar(info: SnackbarInfo) {
    waitForInitialization()
    val currentSnackbarData = connectedState.currentSnackbarData
    if (currentSnackbarData != null) {
      mutex.withLock {
        // Comparing the message keeps this from dismissing a different snackbar that happens to be
        // visible.
        if (snackbarIds.contains(info.id) && currentSnackbarData.message == info.legacyMessage) {
          clearSnackbar(info)
          currentSnackbarData.dismiss()
        }
      }
    }
  }

  private fun clearSnackbar(info: SnackbarInfo) {
    Logger.debug("Closing a snackbar with ID=${info.id}")
    if (info.competing) {
      competingSnackbarIdsToCloseTimes[info.id] = Clock.System.now()
    }
    snackbarIds -= info.id
  }

  // Returns null when every attempt failed with an IllegalStateException
  private suspend fun <T> retry(times: Int, delayDuration: Duration, action: suspend () -> T): T? {
    repeat(times) {
      try {
        // The non-local return leaves retry with the first successful result.
        return action()
      } catch (e: IllegalStateException) {
        Logger.warn("Cannot show snackbar: ${e.message}")
      }

      delay(delayDuration)
    }

    Logger.warn("Failed to show snackbar after $times attempts")
    return null
  }

  companion object {
    private val ignoreCompetingSnackbarDuration = 3.seconds
  }
}
