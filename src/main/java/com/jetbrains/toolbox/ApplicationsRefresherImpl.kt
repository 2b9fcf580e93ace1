/*
 * Runs an ordered list of refresh steps in a coroutine and publishes progress through one status
 * flow, from which two flows are derived. Callers request a refresh with a reason, and a mutex
 * serializes these requests. A repeat of a reason that is already running is dropped. Reasons
 * other than config change, user request and login are limited to one per 300 seconds. Each
 * accepted request cancels the previous refresh job and then launches a new one.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.manager.CheckingForUpdatesStatus
import com.jetbrains.toolbox.settings.StorageManager
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

class ApplicationsRefresherImpl(
  private val storageManager: StorageManager,
  private val timeProvider: Clock,
  stepsProvider: () -> List<ApplicationsRefreshStep>,
  private val coroutineScope: CoroutineScope,
) : ApplicationsRefresher {

  /**
   * The provider is only called when refresh first iterates the steps.
   */
  private val steps: List<ApplicationsRefreshStep> by lazy(stepsProvider)

  private val _status = MutableStateFlow<ApplicationsRefreshStatus>(ApplicationsRefreshStatus.Initial)
  override val status: StateFlow<ApplicationsRefreshStatus> = _status.asStateFlow()

  /**
   * This flow is collected eagerly, so its value stays current without subscribers, and
   * consecutive steps keep it at true without re-emitting.
   */
  override val isRefreshing: StateFlow<Boolean> = status
    .map { it.isRunning }
    .distinctUntilChanged()
    .stateIn(
      scope = coroutineScope,
      started = SharingStarted.Eagerly,
      initialValue = false
    )

  override val checkingForUpdates: StateFlow<CheckingForUpdatesStatus> = status
    .map { CheckingForUpdatesStatus(it.isRunning, (it as? ApplicationsRefreshStatus.Refreshing)?.reason) }
    .stateIn(coroutineScope, SharingStarted.Eagerly, CheckingForUpdatesStatus(false))

  /**
   * Starting at DISTANT_PAST lets the first throttled request pass the 300-second check.
   */
  private var myLastFeedRefresh = Instant.DISTANT_PAST
  private var refreshJob: Job? = null

  private val mutex = Mutex()

  override suspend fun scheduleApplicationsListRefresh(reason: ModelUpdateReason) {
    mutex.withLock {
      // prevent duplicate refreshes with the same reason
      val status = _status.value
      // For example, a WINDOW_SHOWN request is ignored while a WINDOW_SHOWN refresh runs, but
      // LOGGED_IN and CONFIG_CHANGED always pass this check.
      if (!(status is ApplicationsRefreshStatus.Refreshing
            && status.reason == reason
            && reason !in listOf(ModelUpdateReason.LOGGED_IN, ModelUpdateReason.CONFIG_CHANGED))) {
        val nextTimeRefreshIsAllowed = myLastFeedRefresh + 300.seconds
        if (reason in listOf(ModelUpdateReason.CONFIG_CHANGED, ModelUpdateReason.USER_REQUEST, ModelUpdateReason.LOGGED_IN) || timeProvider.now() >= nextTimeRefreshIsAllowed) {
          if (reason in listOf(ModelUpdateReason.USER_REQUEST, ModelUpdateReason.WINDOW_SHOWN)) {
            storageManager.storage.update {
              it.copy(lastFeedUpdateTime = 0L)
            }
          }
          // This is set for exempt reasons too, so a USER_REQUEST at 0s holds off a WINDOW_SHOWN
          // until 300s.
          myLastFeedRefresh = timeProvider.now()
          // This cancels the old job without waiting for it to finish.
          refreshJob?.cancel()
          refreshJob = coroutineScope.launch {
            refresh(reason)
          }
        }
      }
    }
  }

  /**
   * Each step is marked Refreshing before it runs. The first failure records that step's id and
   * error, and the later steps are skipped. An empty list finishes successfully at once.
   */
  suspend fun refresh(reason: ModelUpdateReason) {
    for (step in steps) {
      _status.value = ApplicationsRefreshStatus.Refreshing(step.refreshStepId, reason)
      val result = step.executeRefreshStep(reason)

      if (result.isFailure) {
        _status.value = ApplicationsRefreshStatus.Failed(
          stepId = step.refreshStepId,
          reason = reason,
          error = result.exceptionOrNull()
        )
        return
      }
    }

    _status.value = ApplicationsRefreshStatus.FinishedSuccessfully(reason)
  }

}
