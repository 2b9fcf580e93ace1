/*
 * Builds the overflow menu shown for one installed tool, turning the flags and optional items on
 * an InstalledToolViewState into an ordered list of MenuItem entries and handing it to ItemMenu.
 * Each entry's click lambda first logs a usage event, then calls the view model, navigates to a
 * screen, or calls a launch, uninstall or quit callback passed in by the caller. Entries are
 * collected in two groups: general actions at the top, and quit, version-change, welcome and
 * uninstall actions below a separator. The list is rebuilt on every recomposition. Click lambdas
 * are remembered against the values they capture, so a new toolState object produces lambdas that
 * read its current ids.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.accessibleVersion
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.MoreIcon
import com.jetbrains.toolbox.ui.components.NewToolUninstallInfo
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolData
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuDelimiter as MenuSeparator

/**
 * The caller supplies every side effect that is not a view model call or navigation. A null
 * quitAction or forceQuitAction hides that entry, and contextExpandedState is passed straight
 * through to ItemMenu.
 */
@Composable
internal fun InstalledToolMenu(
    toolState: InstalledToolViewState,
    toolsListViewModel: ToolsListViewModel,
    onLaunchRequest: (RunAsMode?, Boolean?) -> Unit,
    onUninstallRequest: (NewToolUninstallInfo) -> Unit,
    quitAction: (() -> Unit)?,
    forceQuitAction: (() -> Unit)?,
    contextExpandedState: MutableState<Boolean>,
) {
    val navigator = LocalNavigator.current
    // Settings are collected as Compose state, so changing a setting such as showInstalledBuild or
    // internal.welcome recomposes this menu and rebuilds its entries.
    val settings by LocalSettingsManager.current.settings.collectAsState()
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    // With no keys, this lambda and the two wrappers below are created once per composition and
    // reused on later recompositions.
    val logMenuAction = remember {
        { action: FusEnums.UIAction, uiSelectedItem: FusEnums.UISelectedItem ->
            statisticsManager.logUIAction(action, uiSelectedItem)
        }
    }
    // Maps the menu's open flag to an event, for example true becomes OPEN on MENU and false
    // becomes CLOSE on MENU.
    val logMenuOpenStateChange = remember {
        { open: Boolean ->
            logMenuAction(if (open) FusEnums.UIAction.OPEN else FusEnums.UIAction.CLOSE, FusEnums.UISelectedItem.MENU)
        }
    }
    val logMenuItemClick = remember {
        { item: FusEnums.UISelectedItem ->
            logMenuAction(FusEnums.UIAction.CLICK, item)
        }
    }
    val showBuildNumber = settings.advanced.showInstalledBuild
    // Order of adds is the display order: setup wizard, download locally, settings, what's new,
    // other versions, run as, split mode, then logs.
    val menuItems = mutableListOf<MenuItem>()
    val remoteEnvironmentId = LocalRemoteEnvironmentId.current

    // Setup wizard.
    if (toolState.hasSetupWizard) {
        // Keyed on toolState so a new state object yields a lambda that captures the current
        // channelId and toolId rather than stale ones.
        val setupWizardAction = remember(toolsListViewModel, toolState) {
            {
                logMenuItemClick(FusEnums.UISelectedItem.CONFIGURE_RESHARPER)
                toolsListViewModel.launchSetupWizard(toolState.channelId, toolState.toolId)
            }
        }
        menuItems.add(MenuItem(i18n.tr("Setup wizard…"), testTag = "InstalledToolMenu.SetupWizard", action = setupWizardAction))
    }
    // Local counter-part.
    if (toolState.description.localCounterpartStatus.isMissing) {
        val localCounterpartAction = remember(toolsListViewModel, toolState) {
            {
                logMenuItemClick(FusEnums.UISelectedItem.DOWNLOAD_LOCAL)
                toolsListViewModel.installLocalCounterpart(toolState.channelId)
            }
        }
        menuItems.add(MenuItem(i18n.tr("Download locally"), testTag = "InstalledToolMenu.DownloadLocally", action = localCounterpartAction))
    }
    // Tool settings
    val settingsText = i18n.tr("Settings")
    // The Settings entry is always listed, and this flag is passed as its second argument. It is
    // true only when the tool is installed and also reports settings as available.
    val isSettingsAvailable = toolState.isInstalled && toolState.settingsAvailable
    val settingsAction = remember(statisticsManager, navigator, remoteEnvironmentId, toolState) {
        {
            logMenuItemClick(FusEnums.UISelectedItem.SETTINGS)
            // Besides the generic click event, this records a separate toolSettings counter tagged
            // with the MENU source.
            statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) { uiSettings: FusFieldDescriptions.UISettings ->
                uiSettings.source(FusEnums.UISource.MENU)
            }
            val channelId = toolState.channelId
            val toolId = toolState.toolId
            val buildNumber = toolState.build
            val toolName = toolState.name
            val toolVersion = toolState.version
            // All five identifying values are copied from toolState at click time, and the last
            // InstalledToolData argument is null.
            navigator.navigate(Screen.InstalledToolMeta(remoteEnvironmentId, InstalledToolData(channelId, toolId, buildNumber, toolName, toolVersion, null)))
        }
    }
    menuItems.add(MenuItem(settingsText, isSettingsAvailable, testTag = "InstalledToolMenu.Settings", action = settingsAction))
    // Whats New.
    if (toolState.hasWhatsNew) {
        val action = remember(statisticsManager, toolState, navigator, remoteEnvironmentId) {
            {
                logMenuItemClick(FusEnums.UISelectedItem.WHATS_NEW)
                // Like Settings, this logs both the click and a dedicated whatsNew counter with
                // source MENU before navigating.
                statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) { uiSettings: FusFieldDescriptions.UISettings ->
                    uiSettings.source(FusEnums.UISource.MENU)
                }
                navigator.navigate(Screen.NewToolWhatsNew(remoteEnvironmentId, toolState.channelId, toolState.toolId, toolState.name, null))
            }
        }
        menuItems.add(MenuItem(i18n.tr("What's new"), testTag = "InstalledToolMenu.WhatsNew", action = action))
    }
    // Other versions
    val previousVersionText = i18n.tr("Other versions")
    // Other versions, like Settings, is always present, and this flag is passed as its second
    // argument.
    val isPreviousVersionAvailable = toolState.otherVersionsAreAvailable
    val previousVersionAction = remember(navigator, remoteEnvironmentId, toolState) {
        {
            logMenuItemClick(FusEnums.UISelectedItem.OTHER_VERSIONS)
            navigator.navigate(Screen.NewToolVersions(remoteEnvironmentId, toolState.toolId, toolState.name, null))
        }
    }
    menuItems.add(MenuItem(previousVersionText, isPreviousVersionAvailable, testTag = "InstalledToolMenu.OtherVersions", action = previousVersionAction))
    // Run as
    val runAs = toolState.runAsModes.fromMenu
    // The run-as entry needs three things: no child tools, a run mode offered for the menu, and a
    // tool that can run. A tool with child tools never gets this entry.
    if (toolState.childTools.isEmpty() && runAs != null && toolState.canRun) {
        // Each run mode picks its label, its logged event and its test tag together, so the three
        // always stay in step.
        val (text, event, testTag) = when (runAs) {
            RunAsMode.RunAsUser -> Triple(i18n.tr("Run as current user"), FusEnums.UISelectedItem.RUN_AS_USER, "InstalledToolMenu.RunAsCurrentUser")
            RunAsMode.RunAsAdministrator -> Triple(i18n.tr("Run as administrator"), FusEnums.UISelectedItem.RUN_AS_ADMIN, "InstalledToolMenu.RunAsAdministrator")
        }
        val runAsAction = remember(event, onLaunchRequest, runAs) {
            {
                logMenuItemClick(event)
                // Only the run mode is requested here, and the split flag is null, leaving that
                // choice to the callback.
                onLaunchRequest(runAs, null)
            }
        }
        menuItems.add(MenuItem(text, testTag = testTag, action = runAsAction))
    }
    // Split
    val splitMode = toolState.runInSplitMode
    if (toolState.canRun && splitMode != null) {
        // The entry offers the opposite of the current mode. If runInSplitMode is true,
        // requestedMode is false, so the label is "Run in Regular mode" and the click calls
        // onLaunchRequest(null, false).
        val requestedMode = !splitMode
        val (text, event, testTag) = if (requestedMode) {
            Triple("Run in Split mode", FusEnums.UISelectedItem.RUN_IN_SPLIT_MODE, "InstalledToolMenu.RunInSplitMode")
        } else {
            Triple("Run in Regular mode", FusEnums.UISelectedItem.RUN_IN_REGULAR_MODE, "InstalledToolMenu.RunInRegularMode")
        }
        val action = remember(event, onLaunchRequest, requestedMode) {
            {
                logMenuItemClick(event)
                // Mirrors the run-as entry: here the run mode is null and only the split flag is
                // requested.
                onLaunchRequest(null, requestedMode)
            }
        }
        menuItems.add(MenuItem(text, testTag = testTag, action = action))
    }
    // Show logs
    val showLogsAction = remember(toolsListViewModel, toolState) {
        {
            toolsListViewModel.showLogs(toolState.channelId)
        }
    }
    // Unlike the other entries, showing logs logs no click event, and the entry is always added.
    val showlogsMenuItem = MenuItem(i18n.tr("Show log files"), true, isDestructiveAction = false, testTag = "InstalledToolMenu.ShowLogFiles", action = showLogsAction)
    menuItems.add(showlogsMenuItem)

    // Collects the entries that go below the separator. They are appended to menuItems only at the
    // end, and only if any exist.
    val underSeparator = mutableListOf<MenuItem>()

    // Quit.
    if (quitAction != null) {
        // The local shadows the parameter only after its initializer, so inside the lambda
        // quitAction() still calls the caller's callback and does not recurse.
        val quitAction = remember(quitAction) {
            {
                logMenuItemClick(FusEnums.UISelectedItem.SHUTDOWN)
                quitAction()
            }
        }
        underSeparator.add(MenuItem(i18n.tr("Quit"), testTag = "InstalledToolMenu.Shutdown", action = quitAction))
    }

    // Force quit.
    if (forceQuitAction != null) {
        val forceQuitAction = remember(forceQuitAction) {
            {
                logMenuItemClick(FusEnums.UISelectedItem.SHUTDOWN)
                forceQuitAction()
            }
        }
        // Force quit is marked destructive, but it logs the same SHUTDOWN event and uses the same
        // test tag as Quit.
        underSeparator.add(MenuItem(i18n.tr("Force Quit"), testTag = "InstalledToolMenu.Shutdown", isDestructiveAction = true, action = forceQuitAction))
    }

    // Update.
    val toolUpdateItem = toolState.updateItem
    if (toolUpdateItem != null) {
        // The label text depends on showInstalledBuild, which is passed to getToolVersion for each
        // update, downgrade and skipped-update label.
        val updateVersion = getToolVersion(toolUpdateItem, showBuildNumber)
        val updateToText = i18n.tr("Update to {{version}}", "version" to updateVersion)
        // The visible text and the contentDescription come from the same template. The spoken one
        // uses accessibleVersion of the same version string.
        val accessibleVersion = accessibleVersion(updateVersion)
        val accessibleUpdateText = i18n.tr("Update to {{version}}", "version" to accessibleVersion)
        val isUpdateAvailable = toolState.canBeUpdated
        val updateAction = remember(toolsListViewModel, toolState) {
            {
                logMenuItemClick(FusEnums.UISelectedItem.UPDATE)
                toolsListViewModel.updateApplication(toolState.channelId)
            }
        }
        underSeparator.add(
            MenuItem(
                updateToText, isUpdateAvailable,
                contentDescription = accessibleUpdateText,
                testTag = "InstalledToolMenu.Update",
                action = updateAction
            )
        )
        val skipUpdateText = i18n.tr("Skip {{version}}", "version" to updateVersion)
        val accessibleSkipText = i18n.tr("Skip {{version}}", "version" to accessibleVersion)
        val isSkipUpdateAvailable = toolState.canUpdateBeSkipped
        val skipUpdateAction = remember(toolState, toolsListViewModel) {
            {
                logMenuItemClick(FusEnums.UISelectedItem.SKIP_UPDATE)
                // The build number is re-read from toolState at click time. If the update item,
                // its distributionId or its buildNumber is null, nothing is skipped, but the click
                // has still been logged.
                toolState.updateItem?.distributionId?.buildNumber?.let { buildNumber ->
                    toolsListViewModel.skipUpdate(toolState.channelId, buildNumber)
                }
            }
        }
        underSeparator.add(
            MenuItem(
                skipUpdateText, isSkipUpdateAvailable,
                contentDescription = accessibleSkipText,
                testTag = "InstalledToolMenu.SkipUpdate",
                action = skipUpdateAction
            )
        )
    }
    // Downgrade.
    val downgradeItem = toolState.downgradeItem
    if (downgradeItem != null) {
        val downgradeVersion = getToolVersion(downgradeItem, showBuildNumber)
        val downgradeText = i18n.tr("Downgrade to {{version}}", "version" to downgradeVersion)
        val accessibleVersion = accessibleVersion(downgradeVersion)
        val accessibleDowngradeText = i18n.tr("Downgrade to {{version}}", "version" to accessibleVersion)
        // The Downgrade entry's availability comes from canBeUpdated, the same flag that gates
        // Update.
        val isDowngradeAvailable = toolState.canBeUpdated
        val downgradeAction = remember(toolsListViewModel, toolState) {
            {
                logMenuItemClick(FusEnums.UISelectedItem.DOWNGRADE)
                toolsListViewModel.downgrade(toolState.channelId)
            }
        }
        underSeparator.add(
            MenuItem(
                downgradeText,
                isDowngradeAvailable,
                contentDescription = accessibleDowngradeText,
                testTag = "InstalledToolMenu.Downgrade",
                action = downgradeAction
            )
        )
    }
    // Install skipped update.
    val skippedUpdateItem = toolState.skippedUpdateItem
    if (skippedUpdateItem != null) {
        val skippedUpdateVersion = getToolVersion(skippedUpdateItem, showBuildNumber)
        val skippedUpdateText = i18n.tr("Install skipped {{version}}", "version" to skippedUpdateVersion)
        val accessibleVersion = accessibleVersion(skippedUpdateVersion)
        val accessibleSkippedUpdateText = i18n.tr("Install skipped {{version}}", "version" to accessibleVersion)
        // Installing a skipped update is also gated by canBeUpdated rather than by a separate
        // flag.
        val isSkippedUpdateAvailable = toolState.canBeUpdated
        val installSkippedUpdateAction = remember(toolsListViewModel, toolState) {
            {
                logMenuItemClick(FusEnums.UISelectedItem.INSTALL_SKIPPED)
                toolsListViewModel.updateToSkipped(toolState.channelId)
            }
        }
        underSeparator.add(
            MenuItem(
                skippedUpdateText,
                isSkippedUpdateAvailable,
                contentDescription = accessibleSkippedUpdateText,
                testTag = "InstalledToolMenu.InstallSkipped",
                action = installSkippedUpdateAction
            )
        )
    }
    // Welcome screen, enabled by an internal setting.
    if (settings.internal.welcome) {
        // This entry appears only when the internal welcome setting is on. Its label is literal
        // text, and clicking it logs no event.
        val action = remember(navigator, toolState) {
            {
                navigator.navigate(Screen.Welcome(toolState.channelId, null))
            }
        }
        underSeparator.add(MenuItem("Welcome screen", contentDescription = "Welcome screen", testTag = "InstalledToolMenu.WelcomeScreen", action = action))
    }
    // Uninstall.
    if (toolState.isUninstallationAllowed) {
        // Uninstall is listed whenever allowed, but it is only available while the tool is idle.
        val isUninstallAvailable = toolState.isIdle
        val uninstallAction = remember(onUninstallRequest, toolState) {
            {
                logMenuItemClick(FusEnums.UISelectedItem.UNINSTALL)
                // The actual uninstall is left to the caller, which receives the channel id and
                // display name.
                onUninstallRequest(NewToolUninstallInfo(toolState.channelId, toolState.name))
            }
        }
        underSeparator.add(
            MenuItem(
                i18n.tr("Uninstall…"),
                isUninstallAvailable,
                isDestructiveAction = true,
                contentDescription = i18n.tr("Uninstall…"),
                testTag = "InstalledToolMenu.Uninstall",
                action = uninstallAction
            )
        )
    }

    // Adding the separator only when entries follow it means the menu never ends with a bare
    // separator.
    if (underSeparator.isNotEmpty()) {
        menuItems.add(MenuSeparator())
        menuItems.addAll(underSeparator)
    }
    // The translated title doubles as the test name passed to ItemMenu.
    val title = i18n.tr("Tool actions")
    // Remembered without keys, so ItemMenu gets the same open and close lambdas on every
    // recomposition. Each one logs through logMenuOpenStateChange.
    val onMenuOpen = remember { { logMenuOpenStateChange(true) } }
    val onMenuClose = remember { { logMenuOpenStateChange(false) } }
    ItemMenu(
        teamcityTestName = title,
        menuItems = menuItems,
        modifier = Modifier.testTag("installedToolMenu"),
        onMenuOpen,
        onMenuClose,
        contextExpandedState = contextExpandedState,
        icon = { textId -> MoreIcon(textId, i18n.tr("{{toolName}} menu", "toolName" to toolState.name)) }
    )
}
