/*
 * Keeps system notifications about IDE updates and restarts in step with the application model.
 * Four coroutines (a 30-minute timer, update-manager status, model changes and pending-action
 * progress) each push a fresh counter value into a state flow. A debounced collector then rebuilds
 * the wanted set of notifications from the model's local entries. Under a mutex, that set is
 * diffed against a concurrent map keyed by stateKey: finished jobs are dropped, stale ones
 * cancelled, and new or changed ones launched on a dedicated pool. A shutdown hook cancels the
 * scope and shuts down the pool.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.ApplicationManagerModelHolder
import com.jetbrains.toolbox.ApplicationPendingActions
import com.jetbrains.toolbox.UpdateManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.util.namedThreadPool
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

/**
 * Updates system notifications if updates are available for the given applications.
 */
class IntelliJUpdateNotifier(
  private val applicationManager: ApplicationManager,
  private val modelHolder: ApplicationManagerModelHolder,
  private val pendingActions: ApplicationPendingActions,
  private val updateManager: UpdateManager,
  private val statisticsManager: StatisticsManager
) {

  private val rootJob = SupervisorJob()
  private val lock = Mutex()
  private val threadPool: ThreadPoolExecutor = namedThreadPool(threadPoolName, Integer.MAX_VALUE, 3)
  private val notificationScope: CoroutineScope = object : CoroutineScope {
    // Because the parent is a SupervisorJob, one failing notification or watcher coroutine does
    // not cancel its siblings.
    override val coroutineContext: CoroutineContext = rootJob + CoroutineName(scopeName) + threadPool.asCoroutineDispatcher()
  }
  /**
   * Maps each stateKey to the notification last posted for it and the job showing it.
   */
  private val notificationsState: MutableMap<String, IdeNotificationState> = ConcurrentHashMap()

  init {
    Runtime.getRuntime().addShutdownHook(
      thread(start = false, isDaemon = true, name = shutdownHookName) {
        runCatching { rootJob.cancel() }
        runCatching { notificationScope.cancel() }
        runCatching { threadPool.shutdown() }
      })

    // The counter makes every emission a new value, since a StateFlow drops a value equal to its
    // current one; emitting 3 while holding 3 would wake no collector.
    val evaluationUpdateCounter = AtomicInteger()
    val evaluationState = MutableStateFlow(0)
    val evaluationTrigger = evaluationState.asStateFlow()
    notificationScope.launch {
      // Triggers arriving within 777 ms of each other collapse into one evaluation, which reads
      // the model's current entries rather than the value that triggered it.
      evaluationTrigger.debounce(777L).collect { updateNotifications(modelHolder.model.value.localEntries) }
    }

    val fireUpdate = suspend { evaluationState.emit(evaluationUpdateCounter.incrementAndGet()) }

    notificationScope.launch {
      // re-check periodically
      while (true) delay(Duration.ofMinutes(30).toMillis()).also { fireUpdate() }
    }
    notificationScope.launch {
      updateManager.status.collect { fireUpdate() }
    }
    notificationScope.launch {
      modelHolder.model.collect { fireUpdate() }
    }
    notificationScope.launch {
      pendingActions.pendingProgress.collect { fireUpdate() }
    }
  }

  /**
   * The mutex keeps evaluations from interleaving, so the diff always runs against a consistent
   * map.
   */
  private suspend fun updateNotifications(localEntries: List<ApplicationManagerModelLocalEntry>) = lock.withLock {
    // The snapshot lets the loops below remove entries from the live map while iterating.
    val oldState = notificationsState.toMap()

    val newState = buildMap {
      collectUpdateEntries(localEntries).forEach {
        put(it.stateKey, it)
      }
    }
    Logger.info {
      stateLogPrefix + when (newState.isEmpty()) {
        true -> emptyStateText
        else -> newState.toSortedMap().values.joinToString { "$entryPrefix$it" }
      }
    }

    //clean the ones that are already finished
    oldState.filter { it.value.job.isCompleted }.keys.forEach {
      // A removed key that is still wanted has no entry below, so its notification is launched
      // again.
      notificationsState.remove(it)
    }

    //undo the ones that no longer apply
    oldState.filter { it.key !in newState }.forEach {
      // Waits for the cancelled job to finish before dropping its entry.
      it.value.job.cancelAndJoin()
      notificationsState.remove(it.key)
    }

    //post the notifications that are new (or different from before)
    newState.forEach { (id, info) ->
      val oldStateItem = notificationsState[id]
      // Equal info, compared with ==, leaves the running notification alone.
      if (oldStateItem?.info == info) {
        //NOTE: we do not cancel and repost if the new info is the same as the old one
        return@forEach
      }
      // A changed notification's old job is fully cancelled before the replacement starts.
      oldStateItem?.job?.cancelAndJoin()

      val job = notificationScope.launch { info.showNotification() }
      notificationsState[id] = IdeNotificationState(info, job)
    }
  }

  private suspend fun collectUpdateEntries(localEntries: List<ApplicationManagerModelLocalEntry>): List<IdeNotification> {
    return channelFlow {
      // While an update runs, or if reading the status throws, no entries are produced, so every
      // current notification is cancelled.
      if (runCatching { updateManager.status.value.updateRunning }.getOrDefault(false)) return@channelFlow
      localEntries.forEach { localEntry ->
        if (localEntry.localItem.isDetected) return@forEach //skip detected installations
        if (localEntry.rootItem.intelliJPlatform == null) return@forEach //not our business
        if (pendingActions.isUnderProgress(localEntry.localItem) != null) return@forEach //we have pending changes being applied

        val updateItem = localEntry.getDefaultUpdateItem()
        if (updateItem != null) {
          //there's an update, suggest it
          localEntry.installedItems.forEach {
            // One update notification is sent for each installed item of the entry.
            send(IdeUpdateAvailableNotification(applicationManager, it, updateItem, statisticsManager))
          }
        } else {
          //no update item, ask the other installed items for a restart
          localEntry.installedItems.filter { it != localEntry.localItem }.forEach {
            send(
              IdeRestartAvailableNotification(applicationManager, it, localEntry.localItem.feedItem, statisticsManager)
            )
          }
        }
      }
    }.toList()
  }

  /**
   * Keeps the necessary data to track the controlled notifications state
   */
  private data class IdeNotificationState(
    val info: IdeNotification,
    val job: Job
  )

  /**
   * Names and log texts come from the loadString delegate and are used as they are.
   */
  private companion object {
    private val scopeName by loadString()
    private val entryPrefix by loadString()
    private val threadPoolName by loadString()
    private val shutdownHookName by loadString()
    private val stateLogPrefix by loadString()
    private val emptyStateText by loadString()
  }
}
