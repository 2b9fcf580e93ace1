/*
 * Handles a pending self-update by deciding when to move on to an Update request. If the state
 * does not allow proceeding in the background, it returns WaitForUserAction straight away.
 * Otherwise it follows the app's background flag. Each time the app goes to the background, it
 * starts a repeating check that yields the request once no restart blocker remains. The first such
 * request is returned. The two private helpers below turn the scheduler's repeating task into a
 * single result and read the inhibitor's blockers.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.ApplicationBackgroundState
import com.jetbrains.toolbox.platform.backgroundTaskScheduler.BackgroundTaskScheduler
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlin.reflect.KClass
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapLatest
import org.tinylog.kotlin.Logger

class SelfUpdatePendingStateWorker(
  private val backgroundTaskScheduler: BackgroundTaskScheduler,
  private val applicationRestartInhibitor: AppRestartInhibitor,
  private val backgroundState: ApplicationBackgroundState
) : ChannelStateWorker<ChannelState.SelfUpdatePending> {

  /**
   * The same period serves as both the initial delay and the repeat interval of the background
   * check.
   */
  private val backgroundCheckPeriod = 1.minutes

  override val state: KClass<ChannelState.SelfUpdatePending>
    get() = ChannelState.SelfUpdatePending::class

  override suspend fun handle(state: ChannelState.SelfUpdatePending): ChannelEvent {
    if (!state.proceedOnceInBackground) {
      Logger.info("Self update is waiting for a user action")
      return ChannelEvent.WaitForUserAction
    }
    Logger.info("Self update is waiting for the background state")
    // Built once and carrying the channel's autoUpdate setting, so each check returns this same
    // event.
    val nextEvent = ChannelEvent.Request.Update(state.channel.autoUpdate)
    // mapLatest cancels a running check whenever the flag changes, so returning to the foreground
    // stops it and emits null. first() then suspends until a background run yields the event.
    // Example: backgrounded at 0 with a blocker until 90 s gives checks at 1 and 2 minutes, so the
    // result arrives at 2 minutes.
    return backgroundState.isBackground.mapLatest {
      if (it) {
        Logger.debug("The app is in the background. The next check is in $backgroundCheckPeriod.")
        // The first schedule is Disabled and the background one is Strict with the one-minute
        // period.
        backgroundTaskScheduler.runUntilNotNull(
          BackgroundTaskScheduler.TaskSchedule.Disabled,
          BackgroundTaskScheduler.TaskSchedule.Strict(backgroundCheckPeriod),
          initialDelay = backgroundCheckPeriod
        ) { nextEvent.takeIf { applicationRestartInhibitor.canRestart() } }
      } else null
    }.filterNotNull().first().also {
      Logger.info("Restarting to update the app")
    }
  }
}

/** Runs [body] by the given schedules until it gives a value (the scheduler has no such member): that value. */
private suspend fun <T : Any> BackgroundTaskScheduler.runUntilNotNull(
  schedule: BackgroundTaskScheduler.TaskSchedule,
  backgroundSchedule: BackgroundTaskScheduler.TaskSchedule,
  initialDelay: Duration,
  body: suspend () -> T?,
): T = channelFlow { runRepeatingTask(schedule, backgroundSchedule, initialDelay) { body()?.let { send(it) } } }.first()

/** Whether a restart may go ahead now: nothing blocks it (the inhibitor has no such member). */
private fun AppRestartInhibitor.canRestart(): Boolean = restartBlockedBy.value.isEmpty()
