/*
 * Installs applications into channels, picks which installed entry should handle an activation
 * URL, and passes uninstall and cleanup work to the local applications store. An install reuses
 * the given channel or allocates one, claims that channel through the pending actions, and adds
 * the channel to the local ordering setting, taking it out again if the install throws. After a
 * successful install it notifies the activation handlers and the active-application handler, runs
 * the post-install step and shows a message. URL activation builds a candidate list, matches it by
 * activation host, and may switch to a dominating entry.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.applicationHandler.ApplicationHandlers
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ModelHolder
import com.jetbrains.toolbox.feed.logic.presentableFullNameAndVersion
import com.jetbrains.toolbox.manager.ApplicationManager
import com.jetbrains.toolbox.project.ProjectManagerImpl
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import java.io.File
import java.net.URI
import kotlinx.coroutines.flow.update
import name.kropp.kotlinx.gettext.I18n
import org.tinylog.kotlin.Logger

class ApplicationManagerImpl(
  private val locals: LocalApplications,
  private val projectManager: ProjectManagerImpl,
  private val modelHolder: ModelHolder,
  private val notifications: Notifications,
  private val pending: ApplicationPendingActions,
  private val settings: ChannelSettingsManager,
  private val settingsManager: SettingsManagerImpl,
  private val activationHandlers: ApplicationHandlers,
  private val localApplicationsActiveHandler: LocalApplicationsActiveHandler,
  private val i18n: I18n,
) : ApplicationManager, ProtocolHandler {
  /**
   * When updateFromSupersededBuild is true, the ordering setting is left as it is and
   * onApplicationInstalled is not sent. The other steps still run.
   */
  private suspend fun doInstallItem(
    installItem: InstallItem,
    progress: ActionProgress,
    updateFromSupersededBuild: Boolean = false,
  ): LocalFeedItem {
    Logger.info("Action: Install ${installItem.toDebugString()}")
    if (installItem.channel != null) {
      Logger.warn("InstallItem for new item of type ${installItem.remoteItem.applicationType} has channel set to ${installItem.channel.channelId}")
    }
    // A channel already set on installItem is reused, so a new channel is allocated only when it
    // is null.
    val channel = installItem.channel ?: run { locals.allocNewChannel(installItem, progress) }
    // A null result means the channel and application are already claimed by another action, and
    // the install stops here through errorResult.
    val scope = pending.subscribe(installItem, channel, progress)
      ?: errorResult("Failed to install ${installItem.remoteItem.getPresentableFullNameAndVersion()}. Another action is running for the same channel and application.")

    Logger.debug("Installing $installItem")
    if (!updateFromSupersededBuild) {
      // Store the order before installing; it is removed again if the installation fails
      settingsManager.settings.update {
        // The pair is added to the end of the local ordering list without checking for duplicates.
        it.copy(
          ordering = it.ordering.copy(
            local = it.ordering.local + channel.toApplicationIdAndChannel()
          )
        )
      }
    }
    val (localItem, _) = try {
      locals.install(installItem, channel, scope, activationHandlers)
    } catch (t: Throwable) {
      if (!updateFromSupersededBuild) {
        // Installation failed, remove the stored ordering
        Logger.info("Installation failed, removing item from ordering")
        settingsManager.settings.update {
          it.copy(
            ordering = it.ordering.copy(
              local = it.ordering.local.filterNot { appIdAndChannel -> appIdAndChannel == channel.toApplicationIdAndChannel() }
            )
          )
        }
      }
      throw t
    }
    Logger.debug("Application $installItem installed")

    if (!updateFromSupersededBuild) {
      activationHandlers.notifyApplicationAndSuspend {
        it.onApplicationInstalled(localItem.getRemoteInfo(progress), progress)
      }
    }

    // Unlike the handler notification above, this call also runs for superseded-build updates.
    localApplicationsActiveHandler.onAppInstalled(localItem)

    applyPostInstallStep(localItem, progress)

    notifications.showInfoMessage(i18n.tr("{{toolName}} installed", "toolName" to installItem.remoteItem.getPresentableFullNameAndVersion()))
    return localItem
  }

  /**
   * Returns the first entry, in list order, that lists the host among its activation hosts,
   * compared ignoring case, so "Foo" matches "foo". Entries whose channel is installing are
   * skipped, and null is returned when nothing matches.
   */
  private fun findActivationItemByHost(items: List<ApplicationManagerModelLocalEntry>, host: String): ApplicationManagerModelLocalEntry? {
    for (item in items) {
      val localItem = item.localItem
      localItem.feedItem.activation?.hosts?.forEach { possibleHost ->
        if (host.equals(possibleHost, true)) {
          // Items whose channel is still installing are not available for activation
          if (localItem.channel.isInstalling) {
            return@forEach
          }

          return item
        }
      }
    }
    return null
  }

  /**
   * Entries opened by a project named projectName come first, then all installed entries. An entry
   * can appear twice, because project entries are also part of localEntries.
   */
  fun getActivateApplicationByURL(uri: URI, matchHost: String, projectName: String?): ApplicationManagerModelLocalEntry {
    val localItems = ArrayList<ApplicationManagerModelLocalEntry>()
    //1. entries opening a local project of the given name come first
    if (projectName != null) {
      val model = modelHolder.model
      val allProjects = projectManager.state.value
      for (proj in allProjects.localProjects) {
        if (proj.name == projectName) {
          val (appType, channelId) = proj.defaultOpenItem
          model.value.findLocalEntry(appType, channelId)?.let {
            localItems.add(it)
          }
        }
      }
    }

    //2. then all installed entries
    localItems.addAll(modelHolder.model.value.localEntries)

    val directMatchItem = findActivationItemByHost(localItems, matchHost)
      ?: errorResult("No installed application found for host '$matchHost'")

    Logger.debug("For URL $uri found: ${directMatchItem.localItem}")

    //prioritize the project of the same name
    if (projectName != null && localItems[0] == directMatchItem) {
      // Only the first candidate gets this shortcut. A match found later in the list, even another
      // project entry, still goes through the dominator check.
      return directMatchItem
    }

    //otherwise prefer an item that dominates the matched application type
    val dominatorItems = findDominatingActivationItem(localItems, directMatchItem.applicationType)
    // The matched application type is passed on, and the first dominating entry returned replaces
    // the direct match.
    if (dominatorItems.isEmpty()) {
      return directMatchItem
    }

    val dominatorItem = dominatorItems[0]
    Logger.debug("Found dominator ${dominatorItem.localItem}")
    return dominatorItem
  }

  private suspend fun runUninstallAction(item: LocalFeedItem, progress: ActionProgress) {
    locals.uninstall(item, progress)
  }

  private suspend fun runCleanUpAction(installedItems: List<LocalFeedItem>, latestDirs: List<String>, progress: ActionProgress) {
    // Directory paths are turned into File objects, and the callback notifies the activation
    // handlers about each item that is uninstalled.
    locals.cleanUp(
      installedItems,
      progress,
      latestDirs.map { File(it) },
    ) { item ->
      activationHandlers.notifyApplicationAndSuspend {
        it.onApplicationUninstalled(item)
      }
    }
  }
}
