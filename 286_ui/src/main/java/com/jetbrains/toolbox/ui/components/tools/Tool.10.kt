/*
 * Builds the overflow menu of actions for one installed tool, driven by the flags and items of an
 * InstalledToolViewState. It reads the navigator, settings, enterprise settings, statistics
 * manager, i18n and window id from composition locals. It then fills two lists of MenuItem:
 * primary actions first, and quit, update, downgrade, uninstall and similar actions after a
 * separator. Most click handlers log a usage event before calling the view model, the navigator or
 * a caller callback. The lists are rebuilt on every recomposition and handed to ItemMenu, which
 * uses MoreIcon as its trigger.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.accessibleVersion
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UISelectedItem
import com.jetbrains.toolbox.fus.FusFieldDescriptions.UISettings
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.ui.components.MoreIcon
import com.jetbrains.toolbox.ui.components.NewToolInstallUnmanagedInfo
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.ui.LocalEnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalWindowId
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolData
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuDelimiter as MenuSeparator

/**
 * Caller-supplied actions: launching, uninstalling and unmanaged installs go through callbacks,
 * and a null quitAction or forceQuitAction hides that item. contextExpandedState is passed to
 * ItemMenu as its enabledState.
 */
@Composable
private fun InstalledToolMenu(
  toolState: InstalledToolViewState,
  toolsListViewModel: ToolsListViewModel,
  onLaunchRequest: (asMode: RunAsMode?, isSplitMode: Boolean?) -> Unit,
  onUninstallRequest: () -> Unit,
  quitAction: (() -> Unit)?,
  forceQuitAction: (() -> Unit)?,
  contextExpandedState: MutableState<Boolean>,
  onInstallUnmanagedRequest: (NewToolInstallUnmanagedInfo) -> Unit,
  ) {
  val navigator: Navigator = LocalNavigator.current
  // collectAsState subscribes to the settings flow, so a settings change recomposes the menu and
  // rebuilds the item list.
  val settingsDelegate = LocalSettingsManager.current.settings.collectAsState()
  // The collected value can be null, which is why the unmanaged-install check below uses safe
  // calls and compares with true.
  val enterpriseToolboxSettingsDelegate = LocalEnterpriseToolboxSettingsProvider.current.settings.collectAsState()
  val statisticsManager = LocalStatisticsManager.current
  val i18n = LocalI18n.current
  val windowId: String = LocalWindowId.current.name
  // Remembered without keys, so this lambda keeps the statisticsManager and windowId captured on
  // first composition. Inside the lambda, the four-argument call resolves to the top-level
  // logMenuAction function, not to this val.
  val logMenuAction = remember {
    { action: UIAction, selectedItem: UISelectedItem ->
      logMenuAction(statisticsManager, windowId, action, selectedItem)
    }
  }
  // Log the 'show menu'
  val logMenuToggle = remember {
    { expanded: Boolean ->
      logMenuToggle(logMenuAction, expanded)
    }
  }
  // When an item is clicked, log the name of that corresponding menu item
  val logMenuItemClick = remember {
    { selectedItem: UISelectedItem ->
      logMenuItemClick(logMenuAction, selectedItem)
    }
  }


  // Passed to getToolVersion to decide how the target version is shown in the update, skip,
  // downgrade and install-skipped labels.
  val versionWithBuild = settingsDelegate.value.advanced.showInstalledBuild
  // Typed as Any because it holds both MenuItem and MenuSeparator entries.
  val menuItems = mutableListOf<Any>()

  if (toolState.hasSetupWizard) {
    menuItems +=
            MenuItem(
              i18n.tr("Setup wizard…"),
              testTag = "InstalledToolMenu.SetupWizard",
            ) {
              logMenuItemClick(UISelectedItem.CONFIGURE_RESHARPER)
              toolsListViewModel.launchSetupWizard(toolState.channelId, toolState.toolId)
            }
  }

  // Null means the list shows local tools; it is forwarded to the Settings, What's new and Other
  // versions screens.
  val remDevId = LocalRemoteEnvironmentId.current
  // Offered only when the counterpart is reported missing; the click asks the view model to
  // install it for this channel.
  if (toolState.description.localCounterpartStatus.isMissing) {
    menuItems +=
            MenuItem(
              i18n.tr("Download locally"),
              testTag = "InstalledToolMenu.DownloadLocally",
            ) {
              logMenuItemClick(UISelectedItem.DOWNLOAD_LOCAL)
              toolsListViewModel.installLocalCounterpart(toolState.channelId)
            }
  }
  // Always present, but disabled unless the tool is installed and exposes settings. The channel
  // status is passed as null to the settings screen.
  menuItems +=
          MenuItem(
            i18n.tr("Settings"),
            isEnabled = toolState.isInstalled && toolState.settingsAvailable,
            testTag = "InstalledToolMenu.Settings",
          ) {
            logMenuItemClick(UISelectedItem.SETTINGS)
            statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) { field ->
              field[UISettings.PAGE] = UISettings.PAGE_APP_VALUE
            }
            navigator.navigate(
              Screen.InstalledToolMeta(
                remDevId,
                installedToolData = InstalledToolData(
                  channelId = toolState.channelId,
                  toolId = toolState.toolId,
                  toolVisibleName = toolState.name,
                  currentBuildNumber = toolState.build,
                  currentVersionString = toolState.version,
                  channelStatus = null
                )
              )
            )
          }
  if (toolState.hasWhatsNew) {
    menuItems +=
            MenuItem(
              i18n.tr("What's new"),
              testTag = "InstalledToolMenu.WhatsNew",
            ) {
              // Evaluated only on demand. The first non-null of the update, downgrade and skipped
              // items supplies a candidate build, which is used only when an update item exists.
              // For example, with no update item and a downgrade to build 241.1, it still returns
              // toolState.build.
              val getBuildNumber = {
                val toolipBuild = (toolState.updateItem
                        ?: toolState.downgradeItem
                        ?: toolState.skippedUpdateItem)?.distributionId?.buildNumber

                when {
                  toolState.updateItem != null && toolipBuild != null -> toolipBuild
                  else -> toolState.build
                }
              }
              logMenuItemClick(UISelectedItem.WHATS_NEW)
              statisticsManager.logger.logVararg(Fus.Counters.UI.appWhatsNew) { field ->
                field[UISettings.PAGE] = UISettings.PAGE_APP_VALUE
              }
              // Locally the build comes from getBuildNumber. Remotely the current build is
              // preferred, and getBuildNumber is called only when that build prints as "-1". For
              // example, a remote tool reporting -1 with an update to 242.5 opens What's new for
              // 242.5.
              var buildNumber: BuildNumber?
              if (remDevId == null) {
                buildNumber = getBuildNumber()
              } else {
                buildNumber = toolState.build
                if (buildNumber.toString() == "-1") {
                  buildNumber =
                          getBuildNumber()
                }
              }
              // The non-null assertion throws if both the current build and the chosen candidate
              // are null.
              navigator.navigate(Screen.WhatsNew(toolState.toolId, buildNumber!!, remDevId))
            }
  }
  // Always present, but disabled when no other versions are available; the list is scoped to the
  // tool id, not the channel.
  menuItems +=
          MenuItem(
            i18n.tr("Other versions"),
            isEnabled = toolState.otherVersionsAreAvailable,
            testTag = "InstalledToolMenu.OtherVersions",
          ) {
            logMenuItemClick(UISelectedItem.OTHER_VERSIONS)
            navigator.navigate(
              Screen.NewToolVersions(
                remDevId = remDevId,
                toolId = toolState.toolId,
                toolVisibleName = toolState.name,
              )
            )
          }
  // The single alternate run mode to offer; null means no run-as item is shown.
  val menuRunAsMode = toolState.runAsModes.fromMenu

  // Run-as is offered only for a runnable tool without child tools.
  if (toolState.childTools.isEmpty()
    && menuRunAsMode != null
    && toolState.canRun
  ) {
    // Exhaustive over the two RunAsMode values; the Triple supplies label, logged event and test
    // tag together.
    val (label, event, testTag) = when (menuRunAsMode) {
      RunAsMode.RunAsUser -> Triple(i18n.tr("Run as current user"), UISelectedItem.RUN_AS_USER, "InstalledToolMenu.RunAsCurrentUser")
      RunAsMode.RunAsAdministrator -> Triple(i18n.tr("Run as administrator"), UISelectedItem.RUN_AS_ADMIN, "InstalledToolMenu.RunAsAdministrator")
    }
    menuItems += MenuItem(
      label,
      testTag = testTag
    ) {
      logMenuItemClick(event)
      onLaunchRequest(menuRunAsMode, null)
    }
  }

  val runInSplitMode = toolState.runInSplitMode
  if (toolState.canRun && runInSplitMode != null) {
    // Offers the opposite of the current mode. For example, runInSplitMode false yields "Run in
    // Split mode" and launches with true; the run-as argument is null, so only the split flag is
    // overridden.
    val menuRunInSplitMode = !runInSplitMode
    val (labelSplit, event, testTag) = if (menuRunInSplitMode)
      Triple("Run in Split mode", UISelectedItem.RUN_IN_SPLIT_MODE, "InstalledToolMenu.RunInSplitMode")
    else Triple("Run in Regular mode", UISelectedItem.RUN_IN_REGULAR_MODE, "InstalledToolMenu.RunInRegularMode")
    menuItems += MenuItem(
      labelSplit,
      testTag = testTag
    ) {
      logMenuItemClick(event)
      onLaunchRequest(null, menuRunInSplitMode)
    }
  }

  // Remote lists label this "Collect logs". The item is disabled when logs are unsupported, and
  // its click logs no menu event.
  val showLogsActionName =
    (if (toolsListViewModel.isRemote) i18n.tr("Collect logs") else i18n.tr("Show log files"))
  val showLogs = MenuItem(
    showLogsActionName,
    isEnabled = toolState.supportsLogs,
    isHighlighted = false,
    testTag = "InstalledToolMenu.ShowLogFiles",
  )  {
    toolsListViewModel.showLogs(toolState.channelId)
  }
  menuItems += showLogs

  // Collected separately so the separator can be added only when at least one of these items
  // exists.
  val underSeparator = mutableListOf<Any>()
  if (quitAction != null) {
      underSeparator +=
              MenuItem(
                i18n.tr("Quit"),
                testTag = "InstalledToolMenu.Shutdown",
              ) {
                logMenuItemClick(UISelectedItem.SHUTDOWN)
                quitAction()
              }
  }
  // Uses the same test tag and logged event as Quit but is highlighted.
  if (forceQuitAction != null) {
      underSeparator +=
              MenuItem(
                i18n.tr("Force Quit"),
                isHighlighted = true,
                testTag = "InstalledToolMenu.Shutdown",
              ) {
                logMenuItemClick(UISelectedItem.SHUTDOWN)
                forceQuitAction()
              }
  }
  val defaultUpdate = toolState.updateItem
  if (defaultUpdate != null) {
    // Computed once and reused for the Update and Skip labels.
    val productVersionTarget = getToolVersion(defaultUpdate, versionWithBuild)
    underSeparator +=
            MenuItem(
              i18n.tr("Update to {{version}}", Pair("version", productVersionTarget)),
              isEnabled = toolState.canBeUpdated,
              testTag = "InstalledToolMenu.Update",
              tooltip = updateTooltipText(targetOf(toolState, defaultUpdate), toolState.version, toolState.build),
              desktopAccessibleName = i18n.tr("Update to {{version}}", Pair("version", accessibleVersion(productVersionTarget)))
            ) {
              logMenuItemClick(UISelectedItem.UPDATE)
              toolsListViewModel.updateApplication(toolState.channelId)
            }
    // Enabled by canUpdateBeSkipped rather than canBeUpdated.
    underSeparator +=
            MenuItem(
              i18n.tr("Skip {{version}}", Pair("version", productVersionTarget)),
              isEnabled = toolState.canUpdateBeSkipped,
              testTag = "InstalledToolMenu.SkipUpdate",
              desktopAccessibleName = i18n.tr("Skip {{version}}", Pair("version", accessibleVersion(productVersionTarget)))
            ) {
              logMenuItemClick(UISelectedItem.SKIP_UPDATE)
              // Reads updateItem again at click time. If it or its build number is null, the click
              // only logs.
              val updateItem = toolState.updateItem
              val buildNumber = updateItem?.distributionId?.buildNumber
              if (buildNumber != null) {
                toolsListViewModel.skipUpdate(toolState.channelId, buildNumber)
              }
            }
  }
  val downgrade = toolState.downgradeItem
  // Shares canBeUpdated as its enable flag with Update and Install skipped.
  if (downgrade != null) {
    val productVersionTarget = getToolVersion(downgrade, versionWithBuild)
    underSeparator +=
            MenuItem(
              i18n.tr("Downgrade to {{version}}", Pair("version", productVersionTarget)),
              isEnabled = toolState.canBeUpdated,
              testTag = "InstalledToolMenu.Downgrade",
              tooltip = downgradeTooltipText(targetOf(toolState, downgrade), toolState.version, toolState.build),
              desktopAccessibleName = i18n.tr("Downgrade to {{version}}", Pair("version", accessibleVersion(productVersionTarget)))
            ) {
              logMenuItemClick(UISelectedItem.DOWNGRADE)
              toolsListViewModel.downgrade(toolState.channelId)
            }
  }
  val skippedUpdate = toolState.skippedUpdateItem
  if (skippedUpdate != null) {
    val productVersionTarget = getToolVersion(skippedUpdate, versionWithBuild)
    underSeparator +=
            MenuItem(
              i18n.tr("Install skipped {{version}}", Pair("version", productVersionTarget)),
              isEnabled = toolState.canBeUpdated,
              testTag = "InstalledToolMenu.InstallSkipped",
              tooltip = updateTooltipText(targetOf(toolState, skippedUpdate), toolState.version, toolState.build),
              desktopAccessibleName = i18n.tr("Install skipped {{version}}", Pair("version", accessibleVersion(productVersionTarget)))
            ) {
              logMenuItemClick(UISelectedItem.INSTALL_SKIPPED)
              toolsListViewModel.updateToSkipped(toolState.channelId)
            }
  }
  // Shown only when the internal welcome setting is on; the click navigates without logging a menu
  // event.
  if (settingsDelegate.value.internal.welcome) {
    underSeparator +=
            MenuItem(
              "Welcome screen",
              desktopAccessibleName = "Welcome screen",
              testTag = "InstalledToolMenu.WelcomeScreen",
            ) {
              navigator.navigate(
                Screen.Welcome(
                  toolId = toolState.channelId,
                  channelName = toolState.name,
                  currentBuildNumber = toolState.version,
                  preselectedProductCode = null
                )
              )
            }
  }
  // Visible only when uninstallation is allowed, and clickable only while the tool is idle. The
  // actual uninstall flow is left to onUninstallRequest.
  if (toolState.isUninstallationAllowed()) {
      underSeparator +=
              MenuItem(
                i18n.tr("Uninstall…"),
                isEnabled = toolState.isIdle,
                isHighlighted = true,
                desktopAccessibleName = i18n.tr("Uninstall…"),
                testTag = "InstalledToolMenu.Uninstall",
              ) {
                logMenuItemClick(UISelectedItem.UNINSTALL)
                onUninstallRequest()
              }
  }
  // Requires the enterprise setting to be exactly true, so a null settings value hides the item.
  // Also requires a local list and a tool not installed by the vendor. It is added to menuItems,
  // so it appears above the separator after the log item.
  if (enterpriseToolboxSettingsDelegate.value?.allowUnmanagedIdeInstallation?.value == true
    && !toolsListViewModel.isRemote && !toolState.vendorInstalled) {
    menuItems +=
            MenuItem(
              i18n.tr("Install an unmanaged instance"),
              isEnabled = true,
              testTag = "InstalledToolMenu.InstallAnUnmanagedInstance",
            ) {
              logMenuItemClick(UISelectedItem.INSTALL_AN_UNMANAGED_INSTANCE)
              onInstallUnmanagedRequest(
                NewToolInstallUnmanagedInfo(
                  toolState.toolId,
                  toolState.name,
                  toolState.version,
                  toolState.build))
            }
  }
  // Skipping the separator when the lower group is empty keeps the menu from ending with a
  // divider.
  if (underSeparator.isNotEmpty()) {
    menuItems += MenuSeparator()
    menuItems.addAll(underSeparator)
  }
  // ItemMenu renders the items and logs opening and closing through logMenuToggle. The MoreIcon
  // trigger gets an accessible name built from the tool name.
  ItemMenu(
    tooltipText = i18n.tr("Tool actions"),
    items = menuItems,
    modifier = Modifier.testTag("installedToolMenu"),
    onShow = { logMenuToggle(true) },
    onHide = { logMenuToggle(false) },
    enabledState = contextExpandedState,
  ) { tooltip, iconTint ->
    MoreIcon(
      tooltip,
      i18n.tr("{{toolName}} menu", "toolName" to toolState.name),
      tint = iconTint,
    )
  }
}
