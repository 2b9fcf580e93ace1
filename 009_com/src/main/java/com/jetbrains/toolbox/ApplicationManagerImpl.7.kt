/*
 * Keeps OS links and per-channel settings in step with the local application list, and claims
 * protocol URIs whose host an installed item activates. Refreshing links clears all OS links, then
 * re-activates each channel's active history item through the application handlers while holding a
 * pending-action lock. Settings changes go through the channel settings manager, one update per
 * channel. URI claiming depends on an internal setting and on the current local items.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.applicationHandler.ApplicationHandlers
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.i18n.trl
import com.jetbrains.toolbox.feed.ApplicationMajorVersion
import com.jetbrains.toolbox.feed.orMax
import com.jetbrains.toolbox.manager.ApplicationManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.WellKnownApplications
import java.net.URI
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class ApplicationManagerImpl(
    private val locals: LocalApplications,
    private val historyHolder: LocalApplicationsHistoryHolder,
    private val pending: ApplicationPendingActions,
    private val settings: ChannelSettingsManager,
    private val settingsManager: SettingsManagerImpl,
    private val osLinks: OSLinks,
    private val activationHandlers: ApplicationHandlers,
) : ApplicationManager, ProtocolHandler {

  suspend fun bulkUpdateOSLinks() {
    // Cleanup runs before the empty check, so with no local items every link is removed and none
    // is recreated.
    osLinks.cleanupOsLinks()

    val listOfLocals = locals.localItems.value
    if (listOfLocals.isEmpty()) {
      return
    }

    // only the active item of each channel gets its links refreshed
    val latestLocalItems = listOfLocals.groupBy { it.channel }.map { (channel, lfis) ->
      val history = historyHolder.getHistory(channel)
      history.getActiveItem(lfis)
    }

    Logger.info("Updating local application links:")

    // Detected items and the toolbox application are skipped, and each remaining item must be
    // locked in pending actions, with hidden progress, before it is activated.
    latestLocalItems
        .filter { it.isDetected.not() && it.applicationType != WellKnownApplications.toolbox }
        .forEach { localItem ->
          val itemLock = pending.subscribe(
              localItem,
              "Refreshing…".trl(),
              ActionProgress.ProgressType.HIDDEN
          )
          // A null lock means the item could not be claimed, so it is skipped and the loop
          // continues.
          if (itemLock == null) {
            Logger.error("Failed to lock $localItem to update application links")
            return@forEach
          }
          Logger.debug("Activating ${localItem.applicationDir}")

          try {
            // The inner catch logs an activation failure so one item cannot stop the loop, and the
            // finally releases the lock whether or not activation throws.
            try {
              activationHandlers.notifyApplicationAndSuspend { handler ->
                handler.activate(localItem, itemLock)
              }

              Logger.debug("Creating link for actual application $localItem")
            } catch (t: Throwable) {
              Logger.error(t, "Update OS links failed for $localItem")
            }
          } finally {
            Logger.debug("PendingActions finish OS Links")
            itemLock.close()
          }
        }

    Logger.info("All links were updated")
  }

  fun setAutoUpdateAllTools(autoUpdate: Boolean) {
    // The set gives one update per channel even when several items share it, and each update runs
    // in its own launched coroutine, so this returns before they finish.
    locals.localItems.value.filter { it.detected.not() && !it.channel.isInstalling }.map { it.channel }.toSet()
        .forEach { channel ->
          launch {
            settings.updateSettings(channel) {
              it.installAutomatically = autoUpdate
            }
          }
        }
  }

  private suspend fun initChannelSettings(
      installedItem: LocalFeedItem,
      stableVersion: ApplicationMajorVersion,
      installAutomatically: Boolean
  ) {
    val installedVersion = installedItem.feedItem.majorVersion.orMax()
    val filter = LocalApplicationsFilter.fromFeedItem(installedItem.feedItem)
    // For example, with installed major version 2 and stable version 3, the filter for version 2
    // is toggled before saving.
    if (stableVersion > installedVersion) {
      filter.toggleVersionFilter(installedVersion)
    }

    settings.updateSettings(installedItem.channel) {
      it.installAutomatically = installAutomatically
      it.versionFilters = filter
    }
  }

  override fun canHandle(uri: URI): Boolean {
    // With the new install location enabled, no URI is claimed, whatever the local items.
    if (settingsManager.settings.value.internal.useNewInstallLocation) return false

    // A null activation or hosts list counts as no match.
    return locals.localItems.value.any { localItem ->
      localItem.feedItem.activation?.hosts?.contains(uri.host) ?: false
    }
  }
}
