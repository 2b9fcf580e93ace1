/*
 * Decides from the update reason whether to ask the marketplace provider to refresh, and reports
 * the outcome as a Result. Refreshes on window show are throttled by the time of the last
 * successful refresh. Cancellation is rethrown, not wrapped in the Result.
 */
package com.jetbrains.toolbox.plugins

import com.jetbrains.toolbox.ApplicationsRefreshStep
import com.jetbrains.toolbox.ApplicationsRefreshStepId
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.platform.plugins.marketplace.MarketplacePluginsProvider
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger

/**
 * Step for refreshing the marketplace plugins.
 */
class MarketplaceRefreshStep(
   private val marketplacePluginsProvider: MarketplacePluginsProvider,
   private val clock: Clock = Clock.System,
) : ApplicationsRefreshStep {

  /**
   * The value is read in minutes from a system property; if it is absent or not a whole number, it
   * falls back to 6 hours. For example, "30" gives 30 minutes.
   */
  private val windowShownRefreshThrottle = System.getProperty("toolbox.plugin.refresh.throttle.minutes")
                                             ?.toLongOrNull()
                                             ?.toDuration(DurationUnit.MINUTES)
                                           ?: 6.toDuration(DurationUnit.HOURS)

  /**
   * Starts in the distant past, so the first WINDOW_SHOWN refresh is never throttled.
   */
  private var lastMarketplaceRefresh = Instant.DISTANT_PAST

  override val refreshStepId: ApplicationsRefreshStepId = ApplicationsRefreshStepId.MARKETPLACE_PLUGINS

  override suspend fun executeRefreshStep(reason: ModelUpdateReason): Result<Unit> {
    try {
      val shouldRefresh = when (reason) {
        is ModelUpdateReason.USER_REQUEST,
        ModelUpdateReason.SCHEDULED_UPDATE,
        ModelUpdateReason.CONFIG_CHANGED -> true

        // With a 6-hour throttle and a refresh 2 hours ago, this is false and the refresh is
        // skipped.
        ModelUpdateReason.WINDOW_SHOWN -> (clock.now() - lastMarketplaceRefresh) >= windowShownRefreshThrottle

        ModelUpdateReason.LOGGED_IN -> {
          false
        }
      }

      if (!shouldRefresh) {
        Logger.debug { "Skipping marketplace plugins refresh: $reason" }
        return Result.success(Unit)
      }

      Logger.info("Refreshing marketplace plugins: $reason")
      try {
        marketplacePluginsProvider.refresh()
        // This is only stamped after success, so a failed refresh does not hold back the next
        // window-shown retry.
        lastMarketplaceRefresh = clock.now()
      } catch (e: Exception) {
        // If the coroutine was cancelled, this throws CancellationException instead of logging the
        // failure as a warning.
        currentCoroutineContext().ensureActive()
        Logger.warn(e, "Can't refresh marketplace plugins")
        throw e
      }
      return Result.success(Unit)
    } catch (e: CancellationException) {
      // cancellation is propagated instead of being wrapped into the result
      throw e
    } catch (e: Throwable) {
      // Other failures, including the exception rethrown above, become the failed Result.
      return Result.failure(e)
    }
  }

}
