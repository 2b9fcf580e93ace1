/*
 * Rebuilds the application manager model whenever the local, detected or installing items, the
 * remote feed or the channel settings emit. Those flows are merged into one stream of reasons,
 * which is collected on this scope from construction. Each rebuild reads the current values,
 * filters them, builds a model and publishes it to the holder, all under a mutex.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger
import kotlin.coroutines.CoroutineContext

/**
 * Calculates a new model upon any change and sets it to [modelHolder].
 * Filters local and remote items using [filter] and passes them to the [modelBuilder].
 */
class ModelUpdater(
  private val locals: LocalApplications,
  private val remotes: RemoteApplicationsAccess,
  settings: ChannelSettingsManager,
  private val modelHolder: ApplicationManagerModelHolderImpl,
  private val modelBuilder: ApplicationManagerModelBuilder,
  private val filter: ApplicationFilter,
  override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO
) : CoroutineScope {

  /**
   * Keeps automatic rebuilds and doExplicitRequest calls from running at the same time.
   */
  private val updateModelMutex = Mutex()

  private val updateModelRequest = merge(
    locals.localItems.map { ModelUpdateReason.LOCAL_FEED_UPDATED },
    locals.detectedItems.map { ModelUpdateReason.LOCAL_FEED_UPDATED },
    locals.installingItems.map { ModelUpdateReason.LOCAL_FEED_UPDATED },
    remotes.remoteFeed.map { ModelUpdateReason.REMOTE_FEED_UPDATED },
    settings.channelSettingsUpdated.map { ModelUpdateReason.CHANNEL_SETTINGS_UPDATED },
  )

  init {
    launch {
      // collectLatest cancels a rebuild that is still running, or still waiting for the mutex,
      // when a newer reason arrives, so only the latest change gets built.
      updateModelRequest.collectLatest {
        // A failed rebuild is logged here instead of ending the collection.
        try {
          updateModel(it)
        }
        catch (t: Throwable) {
          Logger.error(t, "")
        }
      }
    }
  }

  /**
   * Runs on the caller's coroutine and, unlike the automatic path, passes exceptions up to the
   * caller.
   */
  suspend fun doExplicitRequest(updateKind: ModelUpdateReason) {
    updateModel(updateKind)
  }

  private suspend fun updateModel(reason: ModelUpdateReason): ApplicationManagerModel = updateModelMutex.withLock {
    Logger.info("" + reason)
    // Read once so that the filtered and unfiltered detected items given to the builder come from
    // the same snapshot.
    val detectedItems = locals.detectedItems.value
    val filteredRemoteFeed = filter.filterFeeds(remotes.remoteFeed.value.items)
    val filteredRemotePatchFeed = filter.filterPatches(remotes.remoteFeed.value.patches)
    val filteredInstallingLocalFeed = filter.filterLocalItems(locals.localInstallingItems)
    val filteredLocalFeed = filter.filterLocalItems(locals.localItems.value)
    val filteredDetectedItems = filter.filterLocalItems(detectedItems)

    val newModel = modelBuilder.buildModel(
      filteredRemoteFeed, filteredRemotePatchFeed,
      filteredInstallingLocalFeed, filteredLocalFeed,
      filteredDetectedItems, detectedItems
    )
    // Replaces the holder's model. The new model is also returned to explicit callers.
    modelHolder.model.value = newModel
    newModel
  }

}
