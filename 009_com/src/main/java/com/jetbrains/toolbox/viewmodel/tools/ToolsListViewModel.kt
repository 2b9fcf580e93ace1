/*
 * Builds the two lists the tools screen shows: installed tool channels and catalogue tools not yet
 * installed, and saves the user's reordering of installed tools. Each list is a StateFlow that
 * recomputes whenever any flow it combines emits, so text follows the current locale. Installed
 * entries are enriched by looking up the installed build and version in the catalogue.
 * reorderTools rebuilds the saved order from the tool manager's current keys before moving an
 * entry, so its indices refer to that rebuilt list.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.UILicenseAgreementManager
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.extensions.move
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.resharper.model.getReSharperExtension
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.displayNameWithoutVersion
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.tools.model.AvailableTools
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import name.kropp.kotlinx.gettext.I18n

class ToolsListViewModel(
  availableTools: StateFlow<AvailableTools>,
  private val toolManager: ToolManager,
  orderedInstalledTools: StateFlow<List<Pair<ChannelId, ChannelState>>>,
  private val settingsManager: SettingsManager,
  uiLicenseAgreementManager: UILicenseAgreementManager,
  toolLauncher: ToolLauncher,
  i18n: StateFlow<I18n>,
  coroutineScope: CoroutineScope,
) : ToolInteractionManager(
  availableTools, toolManager, uiLicenseAgreementManager, toolLauncher, coroutineScope
) {

  /**
   * Output keeps the order of orderedInstalledTools, with one view state per channel.
   */
  val installed: StateFlow<List<InstalledToolViewState>> = combineStates(
    i18n,
    availableTools,
    orderedInstalledTools,
  ) { currentI18n, availableToolsModel, model ->
    model.map { (channelId, toolState) ->
      val channel = toolState.channel
      val tool = toolState.tool

      val availableTool =
        availableToolsModel.tools[ApplicationType(tool.toolId)]
      // Searches every catalogue version's builds for the installed build number; null when the
      // tool is missing from the catalogue or the build is not listed.
      val currentVersion = availableTool?.versions?.flatMap { it.builds }?.firstOrNull { build ->
        build.id == tool.buildNumber
      }
      // Matches by the installed version name; its whatsNew is used only as the fallback
      // description when no build matched.
      val latestVersion = availableTool?.versions?.firstOrNull { versionWithBuilds ->
        versionWithBuilds.version.name == tool.versionName
      }?.version
      val release = currentVersion?.released
      val expires = currentVersion?.expires
      // A date is shown only when both released and expires are set; the leading newline places it
      // on its own line, otherwise the text is empty.
      val releasedDate = if (release != null && expires != null) {
        "\n" + release.prettyPrint(currentI18n.locale)
      } else ""

      val isReSharper = tool is InstalledTool && tool.getReSharperExtension() != null
      InstalledToolViewState(
        toolId = tool.toolId,
        customName = channelId,
        displayName = displayNameWithoutVersion(channel, tool),
        version = tool.versionName,
        build = tool.buildNumber,
        vendorName = availableTool?.tool?.vendor?.name,
        icon = tool.icon,
        description = (currentVersion?.whatsNew ?: latestVersion?.whatsNew),
        releaseDate = releasedDate,
        hasUpdate = toolState.changeOptions.update?.let { InstalledToolViewState.UpdateItem.from(it.build) },
        hasSkippedUpdate = toolState.changeOptions.skippedUpdate?.let { InstalledToolViewState.UpdateItem.from(it.build) },
        hasDowngrade = toolState.changeOptions.downgrade?.let { InstalledToolViewState.UpdateItem.from(it.build) },
        channel = toolState,
        isResharper = isReSharper,
        runAsModes = if (!OS.isWindows()) {
          // Outside Windows only user mode is offered; on Windows the default follows the
          // channel's runAsAdministrator flag.
          InstalledToolViewState.RunAsModes.UserOnly
        } else if (channel.runAsAdministrator) {
          InstalledToolViewState.RunAsModes.AdminByDefault
        } else {
          InstalledToolViewState.RunAsModes.UserByDefault
        },
        otherTools = (tool as? InstalledTool)?.childTools?.let { childTools ->
          childTools.map {
            // Child tools are copied with a null final field; tools that are not InstalledTool or
            // have no children give an empty list.
            InstalledToolViewState.ChildTool(
              it.title, it.icon, it.executable, it.arguments, null
            )
          }
        } ?: emptyList(),
        hasOtherVersions = availableTool?.versions?.isNotEmpty() ?: false
      )
    }
  }


  /**
   * Recomputes on locale, tool manager model or catalogue changes.
   */
  val available: StateFlow<List<AvailableToolViewState>> = combineStates(
    i18n,
    mapState(toolManager.model) { it.values.toSet() },
    availableTools
  ) { i18n, modelTools, availableTools ->
    val installedTypes = modelTools.map {
      ApplicationType(it.tool.toolId)
    }.toSet()
    // Remaining tools are sorted ascending by orderValue.
    availableTools.tools.filter {
      !installedTypes.contains(it.key)
    }.values.sortedBy { it.tool.orderValue }.map {
      val description = i18n.tr(it.tool.description)
      // Icon, version, build and distribution id all come from the stable build, so isEarlyAccess
      // is always false.
      AvailableToolViewState(
        type = it.tool.applicationType,
        displayName = it.tool.name,
        description = description,
        vendorName = it.tool.vendor?.name,
        icon = it.stableToolBuild.version.icon,
        version = it.stableVersionWithBuilds.version.name,
        build = it.stableToolBuild.build.id,
        isEarlyAccess = false,
        languages = it.tool.languages,
        productOverview = it.tool.productOverview?.htmlDescription?.let { desc ->
          i18n.tr(desc)
        },
        pathSelection = DistributionId(
          it.tool.applicationType, it.stableVersionWithBuilds.version.name, it.stableToolBuild.build.id
        )
      )
    }
  }

  fun reorderTools(fromIndex: Int, toIndex: Int) {
    // -1 (no position) and unchanged positions leave settings untouched.
    if (fromIndex == -1 || toIndex == -1 || fromIndex == toIndex) return
    // Example: saved order [b, x, a] with model keys {a, b, c} drops stale x to give [b, a], then
    // appends c to give [b, a, c], which is the list the indices address.
    settingsManager.settings.update { settings ->
      // Saved order of still-present tools, followed by tools not yet in the saved order
      val updatedOrder = settings.ordering.installed
        .distinct()
        .filter { toolManager.model.value.keys.contains(it) }
        .plus(
          toolManager.model.value.keys.filter {
            // Checks against the raw saved list, so keys already saved are never appended twice.
            !settings.ordering.installed.contains(it)
          }
        )
        .move(fromIndex, toIndex)
        .distinct()
      // Only the installed ordering is replaced; every other setting is copied unchanged.
      settings.copy(
        ordering = settings.ordering.copy(installed = updatedOrder)
      )
    }
  }
}
