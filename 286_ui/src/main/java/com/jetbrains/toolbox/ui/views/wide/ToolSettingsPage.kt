/*
 * Renders the settings page of one installed tool as a scrollable page with tabs, and returns to
 * the previous screen once the tool's view state becomes null. The tab the user picked is kept as
 * saveable state for each channel. A fallback step turns it into an effective tab that always
 * exists and is enabled, and both the header and the body read that effective tab. The header
 * shows the tool name, an update button, an actions menu, the version and an install progress bar.
 * The body renders one section for each tab. Tab switches, update, cancel and install clicks are
 * each logged to statistics before the view model is called.
 */
package com.jetbrains.toolbox.ui.views.wide

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.fus.FusEnums.UISource
import com.jetbrains.toolbox.fus.FusEnums.UITab
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.image.internal.image
import com.jetbrains.toolbox.platform.ui.images.uiImage
import com.jetbrains.toolbox.tools.model.WhatsNew
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalWindowId
import com.jetbrains.toolbox.ui.toFusUIGenerator
import com.jetbrains.toolbox.ui.components.Separator
import com.jetbrains.toolbox.ui.components.ToolLinks
import com.jetbrains.toolbox.ui.components.ToolVersionsGrid
import com.jetbrains.toolbox.ui.components.UpdateButton
import com.jetbrains.toolbox.ui.components.WhatsNew
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.components.layout.views.ViewTitleEffect
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.composableBack
import com.jetbrains.toolbox.ui.page.components.Page
import com.jetbrains.toolbox.ui.page.components.PageChrome
import com.jetbrains.toolbox.ui.page.components.PageSection
import com.jetbrains.toolbox.ui.page.components.TabModel
import com.jetbrains.toolbox.ui.page.components.TabbedPageHeader
import com.jetbrains.toolbox.ui.page.spec.PageIconSpec
import com.jetbrains.toolbox.ui.page.spec.PageTitleSpec
import com.jetbrains.toolbox.ui.views.settings.LocalBoldSectionHeader
import com.jetbrains.toolbox.ui.views.tools.components.InstallProgressBar
import com.jetbrains.toolbox.ui.views.tools.installed.components.ConfigurationSection
import com.jetbrains.toolbox.ui.views.tools.installed.components.InstallLocationField
import com.jetbrains.toolbox.ui.views.tools.installed.components.InstalledToolActionsMenu
import com.jetbrains.toolbox.ui.views.tools.installed.components.ToolUpdateSettings
import com.jetbrains.toolbox.viewmodel.ToolUpdateFooterViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolAboutViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolVersionUiState

import kotlinx.coroutines.launch

import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Reads two view models. The header and the Settings, About and What's new tabs come from the
 * installed tool's meta state. The Other versions tab comes from the versions model only.
 */
@Composable
fun ToolSettingsPage(
    viewModel: InstalledToolMetaViewModel,
    toolVersionsViewModel: ToolVersionsViewModel
) {
    val statisticsManager = LocalStatisticsManager.current
    val navigator = LocalNavigator.current
    // The state is read on every recomposition. A null value means there is no tool left to show.
    val viewState = viewModel.state.collectAsState().value
    if (viewState == null) {
        // Navigates back and returns at once, so nothing below runs with a null state.
        navigator.composableBack()
        return
    }

    ViewTitleEffect(ViewTitle(viewState.title.notr()))

    // Keyed on channelId, so opening a different channel starts again on the settings tab. The
    // initial literal must equal SETTINGS_TAB_ID.
    var selectedTabId by rememberSaveable(viewState.channelId) { mutableStateOf("settings") }
    val about = viewState.about
    val whatsNewInUpdate = viewState.whatsNewInUpdate
    // The footer is used only when displayFooter is set. The progress is used only when that
    // footer asks to show it, so progress implies a footer.
    val updateFooter = viewState.footer?.takeIf { viewState.displayFooter }
    val updateProgress = updateFooter?.takeIf { it.displayProgress }
    // The `== true` comparison turns a null about state into false, which leaves the Other
    // versions tab disabled.
    val otherVersionsAvailable = about?.otherVersionsAreAvailable == true

    // Tab order: the optional What's new tab comes first, followed by Settings, About and Other
    // versions, which are always added even when disabled.
    val tabs = buildList {
        if (whatsNewInUpdate != null) {
            add(TabModel(WHATS_NEW_TAB_ID, whatsNewInUpdate.tabTitle(), contentPadded = true))
        }
        add(TabModel(SETTINGS_TAB_ID, trl("Settings")))
        add(TabModel(ABOUT_TAB_ID, trl("About")))
        add(TabModel(OTHER_VERSIONS_TAB_ID, trl("Other versions"), enabled = otherVersionsAvailable))
    }

    // Fall back to the settings tab when the selected tab is missing or disabled
    val effectiveTabId = if (tabs.any { it.id == selectedTabId && it.enabled }) {
        selectedTabId
    } else {
        SETTINGS_TAB_ID
    }

    // Writes the fallback back into the saved selection so that later clicks and recompositions
    // agree with it. For example, if the user is on "other-versions" and other versions stop being
    // available, effectiveTabId becomes "settings" and this effect resets selectedTabId. The
    // settings body is already drawn in the meantime, because rendering uses effectiveTabId.
    LaunchedEffect(effectiveTabId, selectedTabId) {
        if (effectiveTabId != selectedTabId) {
            selectedTabId = effectiveTabId
        }
    }
    Page {
        PageChrome.Scrollable(
            header = {
                TabbedPageHeader(
                    PageTitleSpec.Text(
                        text = (about?.toolName ?: viewState.title).notr(),
                        trailing = {
                            updateFooter?.let { footer ->
                                UpdateAction(viewState, footer, viewModel, statisticsManager)
                            }
                            InstalledToolActionsMenu(channelId = viewState.channelId)
                        }
                    ),
                    tabs,
                    effectiveTabId,
                    { tabId: String, eventGenerator: EventGenerator ->
                        selectedTabId = tabId
                        // The selection is stored before logging. Opening the What's new tab is
                        // logged to its own counter. Every other id goes to the tool settings
                        // counter, where any id other than settings or about is recorded as the
                        // versions tab.
                        val uiGenerator = eventGenerator.toFusUIGenerator()
                        if (whatsNewInUpdate != null && tabId == WHATS_NEW_TAB_ID) {
                            statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
                                setAction(UIAction.OPEN)
                                setGenerator(uiGenerator)
                                setSource(UISource.TOOL_SETTINGS)
                                // This records the build number of the update described by the
                                // tab, not the installed build that the other events log.
                                withTool(viewState.toolId, whatsNewInUpdate.buildNumber)
                            }
                        } else {
                            statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) {
                                setAction(UIAction.OPEN)
                                setGenerator(uiGenerator)
                                setTab(
                                    when (tabId) {
                                        SETTINGS_TAB_ID -> UITab.SETTINGS
                                        ABOUT_TAB_ID -> UITab.ABOUT
                                        else -> UITab.VERSIONS
                                    }
                                )
                                setTool(viewState.toolId)
                                // viewState.build is the installed build, the same one the update
                                // and cancel events record.
                                setBuild(viewState.build)
                            }
                        }
                    },
                    icon = about?.let { pageIcon(it) },
                    headerDetails = if (about != null || updateProgress != null) {
                        {
                            // This block is built only when there is a version or progress to
                            // show. Otherwise headerDetails is null and the header has no details
                            // area.
                            SpacedColumn(spacing = 0.75.unit) {
                                if (about != null) {
                                    Text(about.versionName)
                                }
                                if (updateProgress != null) {
                                    // Remembered against its inputs, so the callback is rebuilt
                                    // only when the statistics manager, state or view model
                                    // changes. It logs the cancel with the generator supplied by
                                    // the progress bar before asking the view model to cancel.
                                    val onCancel = remember(statisticsManager, viewState, viewModel) {
                                        { generator: UIGenerator ->
                                            statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) {
                                                setAction(UIAction.CANCEL)
                                                setGenerator(generator)
                                                setTool(viewState.toolId)
                                                setBuild(viewState.build)
                                            }
                                            viewModel.cancelUpdate()
                                        }
                                    }
                                    InstallProgressBar(updateProgress.installProgress, onCancel = onCancel)
                                }
                            }
                        }
                    } else {
                        null
                    }
                )
            }
        ) {
            // Every section in the page body gets bold section headers through this composition
            // local.
            CompositionLocalProvider(LocalBoldSectionHeader provides true) {
                // Branches on the effective tab, so a stale or disabled selection never chooses
                // the body.
                when (effectiveTabId) {
                    WHATS_NEW_TAB_ID -> {
                        if (whatsNewInUpdate != null) {
                            WhatsNewInUpdateSection(whatsNewInUpdate)
                        }
                    }
                    ABOUT_TAB_ID -> {
                        if (about != null) {
                            val i18n = LocalI18n.current
                            // Restarts the file check whenever about changes. It starts as false,
                            // so the logs link stays disabled until the check reports that a file
                            // exists.
                            val logFileExists by produceState(initialValue = false, about) {
                                value = viewModel.checkLogFileExists()
                            }
                            PageSection(header = { Text(i18n.tr("Help and resources")) }) {
                                Column {
                                    val scope = rememberCoroutineScope()
                                    // Rebuilt whenever the file check result changes. The same
                                    // mutable state is passed to viewLogs, which can turn the link
                                    // back on.
                                    val isClickableViewLogs = remember(logFileExists) {
                                        mutableStateOf(logFileExists)
                                    }
                                    Link(
                                        i18n.tr("View logs"),
                                        enabled = isClickableViewLogs.value,
                                        onClick = remember(isClickableViewLogs, scope, viewModel) {
                                            {
                                                // The link is disabled before the coroutine starts,
                                                // so repeated clicks cannot start a second viewLogs
                                                // while one is running.
                                                isClickableViewLogs.value = false
                                                scope.launch {
                                                    viewModel.viewLogs(isClickableViewLogs)
                                                }
                                            }
                                        }
                                    )
                                    Separator(padding = PaddingValues(horizontal = 0.unit, vertical = 1.5.unit))
                                    ToolLinks(about.links)
                                }
                            }
                            // Notes for the installed version appear only when about carries them,
                            // below the help links.
                            about.whatsNew?.let {
                                WhatsNewSection(about, it)
                            }
                        }
                    }
                    OTHER_VERSIONS_TAB_ID -> {
                        // Rendered without checking about. The tab can only become effective while
                        // it is enabled.
                        OtherVersionsSection(toolVersionsViewModel)
                    }
                    SETTINGS_TAB_ID -> {
                        // A null settings state leaves the Settings tab empty. The location and
                        // update sections each appear only when their own part is present.
                        val settings = viewState.settings
                        if (settings != null) {
                            val i18n = LocalI18n.current
                            settings.installLocation?.let { installLocation ->
                                PageSection(header = { Text(i18n.tr("Installation location")) }) {
                                    InstallLocationField(installLocation)
                                }
                            }
                            settings.updateSettings?.let { updateSettings ->
                                PageSection(header = { Text(i18n.tr("Updates")) }) {
                                    ToolUpdateSettings(updateSettings, viewModel)
                                }
                            }
                            // The configuration section is shown whenever settings exist. It has
                            // no header.
                            PageSection {
                                ConfigurationSection(settings.configurationSection, viewModel)
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun UpdateAction(
    viewState: InstalledToolMetaViewState,
    footer: ToolUpdateFooterViewState,
    viewModel: InstalledToolMetaViewModel,
    statisticsManager: StatisticsManager
) {
    // Without an update in the footer the button is not drawn at all. Only the actions menu
    // remains in the title's trailing area.
    val update = footer.whatsNewInTool.update ?: return
    UpdateButton(
        update = update,
        onUpdate = remember(statisticsManager, viewState, viewModel) {
            {
                statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) {
                    setAction(UIAction.UPDATE)
                    // The generator is fixed to MOUSE because the button callback does not supply
                    // one.
                    setGenerator(UIGenerator.MOUSE)
                    setTool(viewState.toolId)
                    setBuild(viewState.build)
                }
                viewModel.update()
            }
        },
        modifier = Modifier.testTag("toolSettingsUpdateButton"),
        showChangeLogsButton = !footer.displayProgress
    )
}

@Composable
private fun WhatsNewSection(about: InstalledToolAboutViewState, whatsNew: WhatsNew) {
    val i18n = LocalI18n.current
    PageSection(
        header = {
            SpacedColumn(spacing = 0.5.unit) {
                // The heading shows the version name, with the build number underneath in
                // secondary, non-bold body text.
                Text(i18n.tr("What's new in {{version}}", "version" to about.versionName))
                Text(
                    i18n.tr("Build #{{buildNumber}}", "buildNumber" to about.buildNumber.value),
                    style = MaterialTheme.typography.body1,
                    color = CrystalPalette.General.secondaryText.current,
                    fontWeight = FontWeight.Normal
                )
            }
        },
        content = { WhatsNew(whatsNew) }
    )
}

@Composable
private fun WhatsNewInUpdateSection(whatsNewInUpdate: InstalledToolMetaViewState.WhatsNewInUpdate) {
    PageSection(
        content = { WhatsNew(whatsNewInUpdate.whatsNew) }
    )
}

/**
 * When the update keeps the same version name, the title names the build, because the version
 * alone would not tell the two apart. For example, moving between two builds that are both named
 * 2024.1 gives "What's new in build …" with the update's build number.
 */
private fun InstalledToolMetaViewState.WhatsNewInUpdate.tabTitle(): LocalizableString =
    if (sameVersionName) {
        trl("What's new in build {{build}}", "build" to buildNumber.value)
    } else {
        trl("What's new in {{version}}", "version" to versionName)
    }

@Composable
private fun OtherVersionsSection(viewModel: ToolVersionsViewModel) {
    val statisticsManager = LocalStatisticsManager.current
    val windowId = LocalWindowId.current.name
    // Collected by delegation, so a change in the version list recomposes only this section's
    // reads.
    val uiState by viewModel.state.collectAsState()
    PageSection(
        padding = PaddingValues(vertical = 1.unit),
        content = {
            ToolVersionsGrid(
                tools = uiState.versions,
                isRemote = viewModel.isRemote,
                onCancel = remember(viewModel) {
                    { toolVersion: ToolVersionUiState, _: UIGenerator ->
                        toolVersion.channelId?.let { viewModel.cancel(it) }
                    }
                },
                onInstall = remember(statisticsManager, windowId, viewModel) {
                    { toolVersion: ToolVersionUiState, generator: UIGenerator, isUnmanaged: Boolean ->
                        statisticsManager.logger.logVararg(Fus.Counters.UI.installedTools) {
                            // Installing an unmanaged instance is logged as a separate action from
                            // a regular install.
                            setAction(if (isUnmanaged) {
                                UIAction.INSTALL_AN_UNMANAGED_INSTANCE
                            } else {
                                UIAction.INSTALL
                            })
                            setGenerator(generator)
                            setTool(toolVersion.toolId)
                            setBuild(toolVersion.buildNumber)
                            // The source and window id tie the event to this Other versions list
                            // in the current window.
                            setSource(UISource.OTHER_VERSIONS)
                            setWindowId(windowId)
                        }
                        // The install starts only after the event is logged, and uses the
                        // distribution id rather than the tool id.
                        viewModel.install(toolVersion.distributionId, toolVersion.toolName, isUnmanaged)
                    }
                }
            )
        }
    )
}

private fun pageIcon(about: InstalledToolAboutViewState): PageIconSpec? {
    // A missing icon yields a null spec, so the header is drawn without a logo.
    val icon = about.icon ?: return null
    return PageIconSpec.Logo(icon.image.uiImage)
}

/**
 * These ids serve both as saved selection values and as routing keys for the header and the body.
 * Renaming one changes what a saved selection restores to.
 */
private const val WHATS_NEW_TAB_ID = "whats-new"
private const val SETTINGS_TAB_ID = "settings"
private const val ABOUT_TAB_ID = "about"
private const val OTHER_VERSIONS_TAB_ID = "other-versions"
