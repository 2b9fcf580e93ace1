/*
 * Maps the current navigation screen to the composable that draws it, drawing on the window's
 * ToolboxUi: its tool view manager, the application manager's state flow, the OS integration
 * manager and the navigator. Some screens are drawn only from data carried in the Screen value
 * itself. Others first look up a tool, a view model or a service by id while composing. When that
 * lookup, or a required whatsNew text, is null, the branch calls navigator.back() instead of
 * drawing a view.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.feed.logic.presentableFullNameAndVersion
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.EndUserAgreement
import com.jetbrains.toolbox.ui.views.KitchenSink
import com.jetbrains.toolbox.ui.views.LeftoverIDEDirectories
import com.jetbrains.toolbox.ui.views.LicenseAgreement
import com.jetbrains.toolbox.ui.views.WidgetMain as Main
import com.jetbrains.toolbox.ui.views.Migration
import com.jetbrains.toolbox.ui.views.ModalAction
import com.jetbrains.toolbox.ui.views.LicenseAgreement as NewLicenseAgreement
import com.jetbrains.toolbox.ui.views.onboarding.OnboardingScreen as Onboarding
import com.jetbrains.toolbox.ui.views.onboarding.ProposeEnterpriseConfig
import com.jetbrains.toolbox.ui.views.ProposeInstall
import com.jetbrains.toolbox.ui.views.ServiceOverview
import com.jetbrains.toolbox.ui.views.ThirdParty
import com.jetbrains.toolbox.ui.views.WhatsNewInCurrentApp
import com.jetbrains.toolbox.ui.views.WhatsNewInLatestApp
import com.jetbrains.toolbox.ui.views.settings.Settings
import com.jetbrains.toolbox.ui.views.settings.TestWhatsNew
import com.jetbrains.toolbox.ui.views.tools.available.Overview
import com.jetbrains.toolbox.ui.views.tools.available.WhatsNew as AvailableWhatsNew
import com.jetbrains.toolbox.ui.views.tools.installed.InstalledToolMeta
import com.jetbrains.toolbox.ui.views.tools.installed.OtherVersions
import com.jetbrains.toolbox.ui.views.tools.installed.InstalledToolMeta as InstalledToolSettings
import com.jetbrains.toolbox.ui.views.tools.installed.WhatsNew as InstalledWhatsNew
import com.jetbrains.toolbox.viewmodel.dependencies.ThirdPartyLibrariesViewModel

/**
 * Shows the view for the current screen; screens whose tool or service can no longer be found navigate back.
 */
@Composable
fun ToolboxWindowContentScreen(current: State<Screen>, toolboxUi: ToolboxUi, updates: State<UpdateInfo>) {
    // Reading current.value here subscribes this composable to navigation changes, so a new screen
    // recomposes it and picks a different branch.
    when (val screen = current.value) {
        is Screen.Main -> Main(
            tools = toolboxUi.toolViewManager.toolsList(),
            global = updates.value
        )
        is Screen.Settings -> Settings(
            global = updates.value,
            observableSelectedTab = screen.observableSelectedTab,
            observableHighlightedField = screen.observableHighlightedField,
            navigateBackOnLogin = screen.navigateBackOnLogin
        )
        is Screen.TestWhatsNew -> TestWhatsNew()
        is Screen.ThirdParty -> {
            // The view model's only input is the OS integration manager; it is built inline in
            // this branch.
            ThirdParty(ThirdPartyLibrariesViewModel(toolboxUi.osIntegrationManager))
        }
        is Screen.InstalledToolSettings -> {
            // collectAsState subscribes to the application manager's state flow, so this branch
            // recomposes whenever the tool lists change.
            val state by toolboxUi.applicationManager.state.collectAsState()
            // Tools installed through a link are kept in state.auto and the rest in state.local;
            // the screen's flag decides which list is searched.
            val tools = if (screen.installedViaLink) state.auto else state.local
            // A match needs both the application id and the channel id, so two channels of the
            // same application are separate entries; find returns the first match or null.
            val installedTool = tools.find { it.feedItem.applicationType == screen.idAndChannel.applicationId && it.channelId == screen.idAndChannel.channelId }

            if (installedTool == null) {
                // The tool is no longer in the chosen list, so nothing is drawn and the navigator
                // steps back.
                toolboxUi.navigator.back()
            } else {
                InstalledToolSettings(installedTool)
            }
        }
        is Screen.InstalledToolMeta -> InstalledToolMeta(toolboxUi.toolViewManager.installedToolMeta(screen.channelId))
        is Screen.AvailableTool -> {
            val state by toolboxUi.applicationManager.state.collectAsState()
            // Only the application type is compared here, so the first remote entry for that
            // application is used whatever its channel.
            val remoteTool = state.remote.find {
                it.feedItem.applicationType == screen.applicationId
            }

            if (remoteTool == null) {
                toolboxUi.navigator.back()
            } else {
                // The screen's observable selected tab is passed through, so the overview shows
                // the tab that the screen carries.
                Overview(remoteTool, screen.observableSelectedTab)
            }
        }
        is Screen.NewAvailableTool -> {
            // A null result means the tool view manager knows no available tool with this id.
            val availableToolMeta = toolboxUi.toolViewManager.availableToolMeta(screen.toolId)

            if (availableToolMeta == null) {
                toolboxUi.navigator.back()
            } else {
                Overview(availableToolMeta, screen.observableSelectedTab)
            }
        }
        is Screen.ToolVersions -> {
            val state by toolboxUi.applicationManager.state.collectAsState()
            // This is the same lookup as the available-tool branch: the first remote entry whose
            // application type equals the screen's id.
            val remoteTool = state.remote.find {
                it.feedItem.applicationType == screen.applicationId
            }

            if (remoteTool == null) {
                toolboxUi.navigator.back()
            } else {
                OtherVersions(remoteTool)
            }
        }
        is Screen.NewToolVersions -> {
            // A null view model means the tool id has no versions model, which leads back to the
            // previous screen.
            val toolVersionsViewModel = toolboxUi.toolViewManager.getToolVersionsViewModel(screen.toolId)

            if (toolVersionsViewModel == null) {
                toolboxUi.navigator.back()
            } else {
                OtherVersions(toolVersionsViewModel)
            }
        }
        is Screen.EndUserAgreement -> EndUserAgreement()
        is Screen.KitchenSink -> KitchenSink()
        is Screen.ServiceOverview -> {
            // The service manager comes from a composition local, so it is whatever the
            // surrounding tree provides, not a member of toolboxUi.
            val serviceManager = LocalServiceManager.current

            // The lookup only confirms that a generator with this id exists; ServiceOverview
            // receives just the id.
            val drawer = serviceManager.serviceGenerators.find { it.id == screen.serviceId }

            if (drawer == null) {
                toolboxUi.navigator.back()
            } else {
                ServiceOverview(drawer.id)
            }
        }
        is Screen.WhatsNewInInstalledTool -> {
            val state by toolboxUi.applicationManager.state.collectAsState()

            // isDetected is checked before installedViaLink, so a screen with both flags set
            // searches state.manual.
            val tool = when {
                screen.isDetected -> state.manual
                screen.installedViaLink -> state.auto
                else -> state.local
            }.find { it -> it.feedItem.applicationType == screen.applicationIdAndChannel.applicationId && it.channelId == screen.applicationIdAndChannel.channelId }

            // The found tool is not passed to the view. The lookup only confirms it still exists,
            // and the view gets the build and ids from the screen.
            if (tool != null) {
                InstalledWhatsNew(
                    localToolBuild = screen.toolVersion,
                    currentApplicationIdAndChannelId = screen.applicationIdAndChannel,
                    isDetected = screen.isDetected,
                    installedViaLink = screen.installedViaLink
                )
            } else {
                toolboxUi.navigator.back()
            }
        }
        is Screen.NewWhatsNewInInstalledTool -> {
            // This branch does no null check; the view model is passed straight to the view.
            InstalledWhatsNew(toolboxUi.toolViewManager.getWhatsNewInInstalledToolViewModel(screen.channelId, screen.displayForUpdate))
        }
        is Screen.WhatsNewInAvailableTool -> {
            // A version without whatsNew text has nothing to show.
            if (screen.toolVersion.whatsNew == null) {
                toolboxUi.navigator.back()
            } else {
                AvailableWhatsNew(
                    localToolBuild = screen.toolVersion,
                    remoteToolApplicationType = screen.applicationId
                )
            }
        }
        is Screen.NewWhatsNewInAvailableTool -> {
            val whatsNewInAvailableToolViewModel = toolboxUi.toolViewManager.getWhatsNewInAvailableToolViewModel(screen.distributionId)
            // Going back depends on collected state, so a later emission that clears whatsNew
            // makes the next recomposition go back.
            val state by whatsNewInAvailableToolViewModel.state.collectAsState()

            if (state.whatsNew == null) {
                toolboxUi.navigator.back()
            } else {
                AvailableWhatsNew(whatsNewInAvailableToolViewModel)
            }
        }
        is Screen.WhatsNewInApp -> {
            // This checks the update info stored in the screen, not the updates State given to
            // this function.
            if (screen.updateInfo.whats_new == null) {
                toolboxUi.navigator.back()
            } else {
                WhatsNewInLatestApp()
            }
        }
        is Screen.WhatsNewInCurrentApp -> {
            val whatsNew = screen.currentFeedItem.whatsNew
            if (whatsNew == null) {
                toolboxUi.navigator.back()
            } else {
                // The title comes from the feed item's presentable name and version, and the body
                // is the whatsNew text already checked to be non-null.
                WhatsNewInCurrentApp(title = screen.currentFeedItem.presentableFullNameAndVersion, body = whatsNew)
            }
        }
        is Screen.LeftoverIDEDirectories -> LeftoverIDEDirectories()
        is Screen.LicenseAgreement -> LicenseAgreement(screen.toolAndItem)
        is Screen.NewLicenseAgreement -> NewLicenseAgreement(toolboxUi.toolViewManager.licenseAgreement(screen.licenseAgreement, screen.toolName))
        is Screen.ProposeInstall -> ProposeInstall(toolboxUi.toolViewManager.proposeInstall(screen.toolBuild))
        is Screen.ProposeEnterpriseConfig -> ProposeEnterpriseConfig(screen.machineConfig)
        is Screen.ModalAction -> ModalAction(screen.message)
        is Screen.Onboarding -> Onboarding()
        is Screen.MigrationTo2_0 -> Migration()
    }
}
