/*
 * Builds the overflow menu of actions for one installed tool and hands it to ItemMenu. Settings
 * and enterprise settings are read as Compose state, so a change to either rebuilds the item list.
 * Most item clicks first log a usage event through the statistics logger. They then call the tools
 * view model, navigate to a screen, or invoke a callback supplied by the caller. Items fall into a
 * main group and a trailing group, and a separator goes between them only when the trailing group
 * has entries.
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
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.ui.LocalEnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.MoreIcon
import com.jetbrains.toolbox.ui.components.NewToolInstallUnmanagedInfo
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolData
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuDelimiter as MenuSeparator

/**
 * Tags that UI tests use to find menu items; each value equals the testTag string given to the
 * matching MenuItem below.
 */
const val TEST_TAG_WIZARD_MENU_ITEM = "InstalledToolMenu.SetupWizard"

const val TEST_TAG_METADATA_MENU_ITEM = "InstalledToolMenu.Settings"

const val TEST_TAG_UNINSTALL_MENU_ITEM = "InstalledToolMenu.Uninstall"

const val TEST_TAG_RUN_AS_ADMIN_MENU_ITEM = "InstalledToolMenu.RunAsAdministrator"

const val TEST_TAG_RUN_AS_USER_MENU_ITEM = "InstalledToolMenu.RunAsCurrentUser"

const val TEST_TAG_RUN_IN_SPLIT = "InstalledToolMenu.RunInSplitMode"

const val TEST_TAG_RUN_IN_REGULAR = "InstalledToolMenu.RunInRegularMode"

const val TEST_TAG_OTHER_VERSIONS_MENU_ITEM = "InstalledToolMenu.OtherVersions"

const val TEST_TAG_UPDATE_MENU_ITEM = "InstalledToolMenu.Update"

const val TEST_TAG_SKIP_UPDATE_MENU_ITEM = "InstalledToolMenu.SkipUpdate"

const val TEST_TAG_INSTALL_SKIPPED_MENU_ITEM = "InstalledToolMenu.InstallSkipped"

const val TEST_TAG_DOWNGRADE_MENU_ITEM = "InstalledToolMenu.Downgrade"

/**
 * Both the Quit and the Force Quit items carry this same tag.
 */
const val TEST_TAG_SHUTDOWN_MENU_ITEM = "InstalledToolMenu.Shutdown"

const val TEST_TAG_SHOW_LOG_FILES_MENU_ITEM = "InstalledToolMenu.ShowLogFiles"

const val TEST_TAG_WELCOME_SCREEN_MENU_ITEM = "InstalledToolMenu.WelcomeScreen"

const val TEST_TAG_REMOTE_DOWNLOAD_LOCAL = "InstalledToolMenu.DownloadLocally"

const val TEST_TAG_WHATS_NEW = "InstalledToolMenu.WhatsNew"

const val TEST_TAG_INSTALL_UNMANAGED_INSTANCE = "InstalledToolMenu.InstallAnUnmanagedInstance"

/**
 * Applied to the whole menu through the modifier passed to ItemMenu.
 */
const val TEST_TAG = "installedToolMenu"

/**
 * onLaunchRequest receives either a run-as mode or a split-mode preference, with the other
 * argument null. quitAction and forceQuitAction each add their item only when non-null.
 * contextExpandedState is passed straight to ItemMenu, which uses it for whether the menu is open.
 */
@Composable
private fun InstalledToolMenu(
    toolState: InstalledToolViewState,
    toolsListViewModel: ToolsListViewModel,
    onLaunchRequest: (launchMode: RunAsMode?, splitModePreference: Boolean?) -> Unit,
    onUninstallRequest: () -> Unit,
    quitAction: (() -> Unit)?,
    forceQuitAction: (() -> Unit)?,
    contextExpandedState: MutableState<Boolean>,
    onInstallUnmanagedRequest: (install: NewToolInstallUnmanagedInfo) -> Unit,
) {
    val navigator = LocalNavigator.current
    val settingsManager = LocalSettingsManager.current;

    // Being Compose state, a change to showInstalledBuild or the internal welcome flag recomposes
    // and rebuilds the menu.
    val settings by settingsManager.settings.collectAsState()

    val enterpriseSettingsProvider = LocalEnterpriseToolboxSettingsProvider.current;

    // May be null; the unmanaged-install check below treats null the same as disallowed.
    val enterpriseToolboxSettings by enterpriseSettingsProvider.settings.collectAsState();

    val statsManager = LocalStatisticsManager.current;

    val translator = LocalI18n.current;

    // remember with no keys keeps one lambda for the life of the composable, so it keeps the
    // statsManager seen on first composition. Each call logs one installedToolActions event
    // carrying both the action and the selected item.
    val logMenuAction: (FusEnums.UIAction, FusEnums.UISelectedItem) -> Unit = remember {
        { action, uiSelectedItem ->
            statsManager.logger.log(Fus.Counters.UI.installedToolActions) {
                uiAction = action
                selectedItem = uiSelectedItem
            }
        }
    }

    // Opening logs MENU_OPENED and closing logs MENU_CLOSED, both with selected item NONE.
    val logMenuToggle: (Boolean) -> Unit = remember { { open -> logMenuAction(if(open) FusEnums.UIAction.MENU_OPENED else FusEnums.UIAction.MENU_CLOSED, FusEnums.UISelectedItem.NONE) } }

    // Most item clicks call this before acting; Show log files and Welcome screen do not.
    val logMenuItemClick: (FusEnums.UISelectedItem) -> Unit = remember { { item -> logMenuAction(FusEnums.UIAction.ITEM_CLICK, item) } };

    // Passed to getToolVersion for the Update, Skip, Downgrade and Install skipped labels.
    val versionWithBuild = settings.advanced.showInstalledBuild;

    // Items appear in the order they are added here.
    val menuItems = buildList {
        if(toolState.hasSetupWizard) {
            add(MenuItem(translator.tr("Setup wizard…"), onClick = remember(toolsListViewModel, toolState) { { logMenuItemClick(FusEnums.UISelectedItem.CONFIGURE_RESHARPER); toolsListViewModel.launchSetupWizard(toolState.channelId, toolState.toolId) } }, testTag = "InstalledToolMenu.SetupWizard"))
        }

        // Captured by the Settings, What's new and Other versions clicks, so the screens they open
        // are tied to this remote environment id.
        val remDevId = LocalRemoteEnvironmentId.current;

        // Offered only when the tool's local counterpart is missing.
        if(toolState.description.localCounterpartStatus.isMissing) {
            add(MenuItem(translator.tr("Download locally"), onClick = remember(toolsListViewModel, toolState) { { logMenuItemClick(FusEnums.UISelectedItem.DOWNLOAD_LOCAL); toolsListViewModel.installLocalCounterpart(toolState.channelId) } }, testTag = "InstalledToolMenu.DownloadLocally"));
        }

        // Always listed, but disabled unless the tool is installed and has settings. A click logs
        // twice: the generic item click and the toolSettings counter marked as coming from the
        // tool menu. The trailing Unit makes the lambda return Unit whatever navigate returns.
        add(MenuItem(translator.tr("Settings"),
            enabled = toolState.isInstalled && toolState.settingsAvailable,
            onClick = remember(statsManager, navigator, remDevId, toolState) {
                ({ logMenuItemClick(FusEnums.UISelectedItem.SETTINGS);
                    statsManager.logger.logVararg(Fus.Counters.UI.toolSettings) { it.fromToolMenu() }
                    // Opens the metadata screen with the tool's channel, id, build, name and
                    // version, and null for the last field.
                    navigator.navigate(
                        screen = Screen.InstalledToolMeta(
                            remoteEnvDeviceId = remDevId,
                            data = InstalledToolData(toolState.channelId,
                                toolState.toolId,
                                toolState.build,
                                toolState.name,
                                toolState.version,
                                null)),
                    ); Unit })
            },
            testTag = "InstalledToolMenu.Settings"))

        // Like Settings, this logs both the item click and a separate whatsNew counter.
        if(toolState.hasWhatsNew) {
            add(MenuItem(translator.tr("What's new"), onClick = remember(statsManager, toolState, navigator, remDevId) { {
                logMenuItemClick(FusEnums.UISelectedItem.WHATS_NEW)
                statsManager.logger.logVararg(Fus.Counters.UI.whatsNew) { it.fromToolMenu() }
                navigator.navigate(Screen.WhatsNew(remDevId, toolState.toolId, toolState.channelId))
            } }, testTag = "InstalledToolMenu.WhatsNew"));
        }

        // Always listed; disabled when no other versions are available.
        add(MenuItem(text = translator.tr("Other versions"),
            enabled = toolState.otherVersionsAreAvailable,
            onClick = remember(navigator, remDevId, toolState) { { logMenuItemClick(FusEnums.UISelectedItem.OTHER_VERSIONS); navigator.navigate(Screen.NewToolVersions(remoteEnvDeviceId = remDevId, toolId = toolState.toolId, toolName = toolState.name)); Unit } },
            testTag = "InstalledToolMenu.OtherVersions"))

        // Null when the menu offers no run-as mode, in which case no run-as item is added.
        val mode = toolState.runAsModes.fromMenu

        // Only tools without child tools that can run get a run-as item.
        if(toolState.childTools.isEmpty() && mode != null && toolState.canRun) {
            // The when has no else branch, so a new RunAsMode value needs its own branch here.
            val (testTag, title, launchTelemetryEvent) = when (mode) {
                RunAsMode.RunAsUser -> Triple("InstalledToolMenu.RunAsCurrentUser",
                    translator.tr("Run as current user"),
                    FusEnums.UISelectedItem.RUN_AS_USER)

                RunAsMode.RunAsAdministrator -> Triple("InstalledToolMenu.RunAsAdministrator",
                    translator.tr("Run as administrator"),
                    FusEnums.UISelectedItem.RUN_AS_ADMIN)
            }
            // Launches with the chosen mode and a null split-mode preference.
            add(MenuItem(title, onClick = remember(launchTelemetryEvent, onLaunchRequest, mode) { {logMenuItemClick(launchTelemetryEvent); onLaunchRequest(mode, null)} }, testTag = testTag))
        }

        // Null means the tool has no split-mode preference, so no toggle item is shown.
        val oldSplitModePref = toolState.runInSplitMode;
        if(toolState.canRun && oldSplitModePref != null)
        {
            // The item offers the opposite of the current preference. For example, false gives
            // "Run in Split mode", which launches with true. True gives "Run in Regular mode",
            // which launches with false.
            val newSplitModeValue = !oldSplitModePref;
            val (title, launchTelemetryEvent, testTag) = if(newSplitModeValue) Triple("Run in Split mode", FusEnums.UISelectedItem.RUN_IN_SPLIT_MODE, "InstalledToolMenu.RunInSplitMode") else Triple("Run in Regular mode", FusEnums.UISelectedItem.RUN_IN_REGULAR_MODE, "InstalledToolMenu.RunInRegularMode");
            // Launches with a null run-as mode and the flipped split-mode value.
            add(MenuItem(title, onClick = remember(launchTelemetryEvent, onLaunchRequest, newSplitModeValue) { { logMenuItemClick(launchTelemetryEvent); onLaunchRequest(null, newSplitModeValue); } }, testTag = testTag))
        }

        // Only the label depends on isRemote; the click calls showLogs either way and logs no
        // usage event.
        val menuItemTitle = if (toolsListViewModel.isRemote()) translator.tr("Collect logs") else translator.tr("Show log files")
        add(MenuItem(menuItemTitle, enabled = true, destructive = false, onClick = remember(toolsListViewModel, toolState) { { toolsListViewModel.showLogs(toolState.channelId) } }, testTag = "InstalledToolMenu.ShowLogFiles"))

        // Items shown after a separator at the end of the menu
        val underSeparator = mutableListOf<MenuItem>()

        if(quitAction != null)
        {
            underSeparator.add(MenuItem(translator.tr("Quit"), onClick = remember(quitAction) { { logMenuItemClick(FusEnums.UISelectedItem.SHUTDOWN); quitAction(); }}, testTag = TEST_TAG_SHUTDOWN_MENU_ITEM))
        }

        if(forceQuitAction != null)
        {
            underSeparator.add(MenuItem(translator.tr("Force Quit"), destructive = true, onClick = remember(forceQuitAction) { { logMenuItemClick(FusEnums.UISelectedItem.SHUTDOWN); forceQuitAction(); }}, testTag = TEST_TAG_SHUTDOWN_MENU_ITEM))
        }

        // The Update and Skip items share one version string. Their accessible labels use the
        // accessibleVersion form of that version, while the visible labels use the plain form.
        val updateState = toolState.updateItem
        if (updateState != null) {
            val version = getToolVersion(updateState, versionWithBuild);

            underSeparator.add(MenuItem(
                translator.tr("Update to {{version}}", "version" to version),
                enabled = toolState.canBeUpdated,
                accessibleLabelOverride = translator.tr("Update to {{version}}", "version" to version.accessibleVersion()),
                onClick = remember(toolsListViewModel, toolState) { { logMenuItemClick(FusEnums.UISelectedItem.UPDATE); toolsListViewModel.updateApplication(toolState.channelId) } },
                testTag = TEST_TAG_UPDATE_MENU_ITEM
            ))

            underSeparator.add(MenuItem(
                translator.tr("Skip {{version}}", "version" to version),
                enabled = toolState.canUpdateBeSkipped,
                accessibleLabelOverride = translator.tr("Skip {{version}}", "version" to version.accessibleVersion()),
                onClick = remember(toolState, toolsListViewModel) {{ logMenuItemClick(FusEnums.UISelectedItem.SKIP_UPDATE); toolState.updateItem?.distributionId?.buildNumber?.let { toolsListViewModel.skipUpdate(toolState.channelId, it) } }},
                testTag = TEST_TAG_SKIP_UPDATE_MENU_ITEM
            ))
        }


        val downgradeState = toolState.downgradeItem
        if (downgradeState != null) {
            val version = getToolVersion(downgradeState, versionWithBuild);

            // Enabled by the same canBeUpdated flag as the Update item.
            underSeparator.add(MenuItem(
                translator.tr("Downgrade to {{version}}", "version" to version),
                enabled = toolState.canBeUpdated,
                accessibleLabelOverride = translator.tr("Downgrade to {{version}}", "version" to version.accessibleVersion()),
                onClick = remember(toolsListViewModel, toolState) { { logMenuItemClick(FusEnums.UISelectedItem.DOWNGRADE); toolsListViewModel.downgrade(toolState.channelId) } },
                testTag = TEST_TAG_DOWNGRADE_MENU_ITEM
            ))
        }

        val skipStatesItem = toolState.skippedUpdateItem
        if (skipStatesItem != null) {
            val version = getToolVersion(skipStatesItem, versionWithBuild);

            // Also gated by canBeUpdated; the click calls updateToSkipped for the tool's channel.
            underSeparator.add(MenuItem(
                translator.tr("Install skipped {{version}}", "version" to version),
                enabled = toolState.canBeUpdated,
                accessibleLabelOverride = translator.tr("Install skipped {{version}}", "version" to version.accessibleVersion()),
                onClick = remember(toolsListViewModel, toolState) { { logMenuItemClick(FusEnums.UISelectedItem.INSTALL_SKIPPED); toolsListViewModel.updateToSkipped(toolState.channelId) } },
                testTag = TEST_TAG_INSTALL_SKIPPED_MENU_ITEM
            ))
        }

        val isWelcome = settings.internal.welcome;

        // Shown only when the internal welcome setting is on; it opens the Welcome screen for this
        // channel without logging.
        if(isWelcome)
            underSeparator.add(MenuItem("Welcome screen", onClick = remember(navigator, toolState) { { navigator.navigate(Screen.Welcome(toolState.channelId, null)); } }, testTag = TEST_TAG_WELCOME_SCREEN_MENU_ITEM, accessibleLabelOverride = "Welcome screen"))

        // Listed only when uninstallation is allowed, and enabled only while the tool is idle. The
        // click just logs and calls onUninstallRequest.
        if(toolState.isUninstallationAllowed)
        {
            val uninstallLabel = translator.tr("Uninstall…");

            underSeparator.add(MenuItem(uninstallLabel, destructive = true, enabled = toolState.isIdle, accessibleLabelOverride = translator.tr("Uninstall…"), onClick = remember(onUninstallRequest) { { logMenuItemClick(FusEnums.UISelectedItem.UNINSTALL); onUninstallRequest() } }, testTag = TEST_TAG_UNINSTALL_MENU_ITEM))
        }

        val enterpriseSettings = enterpriseToolboxSettings


        // Comparing with true turns a null settings object or a null value into false.
        val allowUnmanaged = enterpriseSettings?.allowUnmanagedIdeInstallation?.value == true;
        // Never offered for remote view models.
        if (allowUnmanaged && !toolsListViewModel.isRemote()) {
                val installUnmanagedClick = remember(onInstallUnmanagedRequest, toolState) { {
                    logMenuItemClick(FusEnums.UISelectedItem.INSTALL_AN_UNMANAGED_INSTANCE);
                    onInstallUnmanagedRequest(NewToolInstallUnmanagedInfo(toolState.toolId, toolState.name, toolState.version, toolState.build))
                         } };

                val installUnmanaged = translator.tr("Install an unmanaged instance");

                // Added with add rather than to underSeparator, so it follows Show log files and
                // sits above the separator.
                add(MenuItem(installUnmanaged, enabled = true, testTag = TEST_TAG_INSTALL_UNMANAGED_INSTANCE, onClick = installUnmanagedClick));
        }

        // Without this check an empty trailing group would leave a bare separator at the end of
        // the menu.
        if (underSeparator.any()) {
            add(MenuSeparator())
        }
        addAll(underSeparator)
    }


    // Same value as TEST_TAG.
    val modifierL = Modifier.testTag("installedToolMenu");

    // Remembered without keys so ItemMenu receives the same open and close callbacks on every
    // recomposition.
    val onO = remember { { logMenuToggle(true) }}

    val onC = remember { { logMenuToggle(false) }}

    // The default button is a MoreIcon whose accessible name includes the tool name. Opening and
    // closing the menu go through the logging callbacks above.
    ItemMenu(translator.tr("Tool actions"), menuItems, modifierL, onOpen = onO, onClose = onC, contextExpandedState = contextExpandedState, defaultButton = { tip -> MoreIcon(toolTip = tip, accessibleName = translator.tr("{{toolName}} menu", "toolName" to toolState.name)) });

}
