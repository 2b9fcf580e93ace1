/*
 * Collects the dropdown entries that apply to one tool version into a list, then passes that list
 * to a Menu whose trigger is a MoreIcon. One overload works from a remote feed item, a remote
 * entry and an optional local entry, and starts the install itself. The other works from a
 * ToolVersionUiState and hands the install to a callback. Each entry logs a statistics counter
 * before it navigates or installs. An empty list disables the menu.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteFeedItem
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.ui.LocalApplicationManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolVersionUiState
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuItem

// The two GridMenu composables build the tool version dropdown menu with its
// "What's new" and "Install one more instance" entries.

@Composable
private fun GridMenu(
        availableVersion: RemoteFeedItem,
        availableTool: ApplicationManagerModelRemoteEntryModel,
        installedTool: ApplicationManagerModelLocalEntryModel?
) {
    // These CompositionLocal values are read here, during composition, because the onClick lambdas
    // run outside composition and can only use the values they capture.
    val applicationManager = LocalApplicationManager.current
    val navigator = LocalNavigator.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current

    // Any non-null progress disables the install entry below. With no local entry this is null,
    // but the install entry is then not added at all.
    val toolProgressState = installedTool?.progress

    val items =
                    buildList {
                        // The "What's new" entry exists only when the feed item carries whatsNew
                        // data, so a version without it gets no such entry.
                        if (availableVersion.whatsNew != null) {
                            add(
                                    MenuItem(
                                            id = i18n.tr("What's new"),
                                            onClick = {
                                                statisticsManager.logger
                                                        .logVararg(Fus.Counters.UI.whatsNew) {
                                                            // The receiver `this` of the logVararg lambda is
                                                            // passed on, so the helper fills in the fields of
                                                            // this one log event.
                                                            whatsNewLogAction(
                                                                    availableVersion,
                                                                    this
                                                            )
                                                        }
                                                navigator.navigate(
                                                        Screen.WhatsNewInAvailableTool(
                                                                feedItem =
                                                                        ApplicationManagerModelRemoteFeedItem
                                                                                .fromFeedItem(
                                                                                        availableVersion
                                                                                ),
                                                                applicationType =
                                                                        availableTool.feedItem
                                                                                .applicationType,
                                                                previousScreen = null
                                                        )
                                                )
                                            }
                                    )
                            )
                        }

                        // The install entry is offered only when a local entry exists. Inside the
                        // click handler installedTool is smart-cast to non-null.
                        if (installedTool != null) {
                            add(
                                    MenuItem(
                                            id = i18n.tr("Install one more instance"),
                                            enabled = toolProgressState == null,
                                            onClick = {
                                                val item = installedTool.feedItem
                                                statisticsManager.logger
                                                        .logVararg(Fus.Counters.UI.installedTools) {
                                                            // The statistics event uses the installed tool's
                                                            // feed item, while the install call below uses
                                                            // availableVersion.
                                                            installedToolsLogAction(
                                                                    item,
                                                                    this
                                                            )
                                                        }
                                                applicationManager.launch {
                                                    // This runs in a coroutine launched with
                                                    // applicationManager as its scope, so the click
                                                    // handler returns without waiting for the install.
                                                    installOneMoreInstance(
                                                            applicationManager,
                                                            availableVersion
                                                    )
                                                }
                                            }
                                    )
                            )
                        }
                    }

    // If whatsNew is null and installedTool is null, the list is empty and the menu is disabled.
    Menu(
            items = items,
            modifier = Modifier.testTag("Tool version dropdown"),
            menuIsEnabled = items.isNotEmpty(),
            indication = MoreIconHoverIndication(),
    ) {
        // The "Actions" label is shown even when the menu is disabled. The second overload drops
        // it in that case.
        MoreIcon(i18n.tr("Actions"))
    }
}

/**
 * This overload does not launch the install. It reports the trigger as FusEnums.UIGenerator.MOUSE
 * through onItemInstall and leaves the rest to the caller.
 */
@Composable
private fun GridMenu(
        toolVersion: ToolVersionUiState,
        onItemInstall: (FusEnums.UIGenerator) -> Unit
) {
    val navigator = LocalNavigator.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current

    val items =
                    buildList {
                        // This has the same condition as the first overload, but it reads whatsNew
                        // from the UI state instead of the feed item.
                        if (toolVersion.whatsNew != null) {
                            add(
                                    MenuItem(
                                            id = i18n.tr("What's new"),
                                            onClick = {
                                                statisticsManager.logger
                                                        .logVararg(Fus.Counters.UI.whatsNew) {
                                                            // The whole UI state goes to the helper, which needs
                                                            // no separate feed item.
                                                            newWhatsNewLogAction(toolVersion, this)
                                                        }
                                                navigator.navigate(Screen.NewWhatsNewInAvailableTool(
                                                        toolVersion.distributionId
                                                ))
                                            }
                                    )
                            )
                        }

                        // The install entry depends on the isInstalled flag here, not on the
                        // presence of a local entry object.
                        if (toolVersion.isInstalled) {
                            // The safe cast gives null for every state other than Downloading. The
                            // entry is disabled only for Downloading with a non-null progress.
                            // Downloading with a null progress, or any other state, leaves it
                            // enabled.
                            val downloading = toolVersion.state as? ChannelState.Downloading
                            add(
                                    MenuItem(
                                            id = i18n.tr("Install one more instance"),
                                            enabled = downloading?.progress == null,
                                            onClick = {
                                                val distributionId = toolVersion.distributionId
                                                statisticsManager.logger
                                                        .logVararg(Fus.Counters.UI.installedTools) {
                                                            // distributionId is read when the click happens, so
                                                            // the event records the version this menu was
                                                            // composed for.
                                                            installLogAction(distributionId, this)
                                                        }
                                                onItemInstall(FusEnums.UIGenerator.MOUSE)
                                            }
                                    )
                            )
                        }
                    }

    // The flag is computed once because it controls both whether the menu is enabled and whether
    // the icon gets a label.
    val isMenuEnabled = items.isNotEmpty()

    Menu(
            items = items,
            modifier = Modifier.testTag("Tool version dropdown"),
            menuIsEnabled = isMenuEnabled,
            indication = MoreIconHoverIndication()
    ) {
        // A disabled menu gets a null label, so the icon shows no "Actions" text when there is
        // nothing to choose.
        MoreIcon(if (isMenuEnabled) i18n.tr("Actions") else null)
    }
}
