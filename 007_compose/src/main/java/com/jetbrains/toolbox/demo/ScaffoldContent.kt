/*
 * Shows whichever screen the navigator currently holds inside a Material Scaffold that also hosts
 * snackbars. A single when over the Screen subtype picks the view, feeding it values read from the
 * ModelJson and UpdateInfo states, so the content follows both the navigation state and the model.
 * Tool screens look up their item in one of the model's lists and render nothing when no item
 * matches. The What's New screens for an available tool and for the app call navigator.back()
 * instead of rendering when they have no release notes.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.material.Scaffold
import androidx.compose.material.ScaffoldState
import androidx.compose.material.SnackbarHost
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.rememberSaveableStateHolder

import com.jetbrains.toolbox.ModelJson
import com.jetbrains.toolbox.UpdateInfo

import com.jetbrains.toolbox.ui.views.EndUserAgreement
import com.jetbrains.toolbox.ui.views.KitchenSink
import com.jetbrains.toolbox.ui.views.LeftoverIDEDirectories
import com.jetbrains.toolbox.ui.views.LicenseAgreement
import com.jetbrains.toolbox.ui.views.ModalAction
import com.jetbrains.toolbox.ui.views.onboarding.ProposeEnterpriseConfig
import com.jetbrains.toolbox.ui.views.ProposeInstall
import com.jetbrains.toolbox.ui.views.WhatsNewInCurrentApp
import com.jetbrains.toolbox.ui.views.WhatsNewInLatestApp
import com.jetbrains.toolbox.ui.views.settings.Settings
import com.jetbrains.toolbox.ui.views.settings.TestWhatsNew
import com.jetbrains.toolbox.ui.views.tools.available.Overview
import com.jetbrains.toolbox.ui.views.tools.available.WhatsNew
import com.jetbrains.toolbox.ui.views.tools.installed.OtherVersions
import compose.views.tools.installed.Settings
import com.jetbrains.toolbox.ui.views.tools.installed.WhatsNew

import com.jetbrains.toolbox.ui.navigation.NavigatorImpl
import com.jetbrains.toolbox.ui.navigation.Screen

import views.Main
import com.jetbrains.toolbox.ui.views.ThirdParty

/**
 * Holds only references passed in by the caller; the navigator decides what is shown and the two
 * State values supply the data to show.
 */
class ScaffoldContent(
    private val scaffoldState: ScaffoldState,
    private val navigator: NavigatorImpl,
    private val toolboxWindow: ToolboxWindow,
    private val stateDelegate: State<ModelJson>,
    private val updatesDelegate: State<UpdateInfo?>
) {
    /**
     * As a composable invoke operator, an instance is called like a function, as
     * scaffoldContent(), from other composable code.
     */
    @Composable
    operator fun invoke() {
        // Keeps the saved state of each screen apart, keyed by the screen id
        val holder = rememberSaveableStateHolder()
        // The snackbar host receives the SnackbarHostState that Scaffold takes from scaffoldState,
        // so snackbars shown through that state appear here.
        Scaffold(
            scaffoldState = scaffoldState,
            snackbarHost = { SnackbarHost(it) },
        ) {
            // Content is wrapped in a saveable provider keyed by the screen's id, so leaving a
            // screen and coming back restores its saved UI state instead of sharing one state slot
            // across screens.
            holder.SaveableStateProvider((navigator.current.value as Screen).id) {
                when (val currentScreen = navigator.current.value) {
                    is Screen.Main -> Main(stateDelegate.value, updatesDelegate.value)

                    is Screen.Settings -> Settings(updatesDelegate.value, currentScreen.scrollToField)

                    is Screen.TestWhatsNew -> TestWhatsNew()

                    is Screen.ThirdParty -> ThirdParty()

                    is Screen.InstalledToolSettings -> {
                        // A tool installed via link is looked up in the auto list, any other in
                        // the local list; the first item with the same application type and
                        // channel is used, and if none matches the branch draws nothing.
                        val source = if (currentScreen.installedViaLink) stateDelegate.value.auto else stateDelegate.value.local
                        source.find {
                            it.feedItem.applicationType == currentScreen.idAndChannel.applicationId && it.channelId == currentScreen.idAndChannel.channelId
                        }?.let {
                            Settings(it)
                        }
                    }

                    is Screen.AvailableTool -> {
                        // Available tools come from the remote list and are matched by application
                        // id only, ignoring channels; the first match wins.
                        stateDelegate.value.remote.find {
                            it.feedItem.applicationType == currentScreen.applicationId
                        }?.let {
                            Overview(it)
                        }
                    }
                    is Screen.ToolVersions -> {
                        // Same remote lookup as the overview, so an unknown application id leaves
                        // the screen empty.
                        stateDelegate.value.remote.find { it.feedItem.applicationType == currentScreen.applicationId }
                            ?.let { OtherVersions(it) }
                    }
                    is Screen.EndUserAgreement -> {
                        // The agreement view is given the window's end user agreement manager
                        // rather than model data.
                        EndUserAgreement(toolboxWindow.endUserAgreementManager)
                    }
                    is Screen.KitchenSink -> KitchenSink()
                    is Screen.WhatsNewInInstalledTool -> {
                        // The list is chosen in order of priority: isDetected selects manual
                        // before installedViaLink is even checked, so a screen with both flags set
                        // reads from manual, and only when both are false is local used.
                        val source = if (currentScreen.isDetected) stateDelegate.value.manual else if (currentScreen.installedViaLink) stateDelegate.value.auto else stateDelegate.value.local
                        source.find {
                            it.feedItem.applicationType == currentScreen.applicationIdAndChannel.applicationId && it.channelId == currentScreen.applicationIdAndChannel.channelId
                        }?.let {
                            // The found item is not passed on; the lookup only decides whether the
                            // view is drawn at all.
                            WhatsNew(
                                currentScreen.toolVersion,
                                currentScreen.applicationIdAndChannel,
                                currentScreen.isDetected,
                                currentScreen.installedViaLink
                            )
                        }
                    }
                    is Screen.WhatsNewInAvailableTool -> if (currentScreen.toolVersion.whatsNew == null) navigator.back() else WhatsNew(
                        currentScreen.toolVersion,
                        currentScreen.applicationId
                    )
                    is Screen.WhatsNewInApp -> if (currentScreen.updateInfo.whats_new == null) navigator.back() else WhatsNewInLatestApp()
                    is Screen.WhatsNewInCurrentApp -> currentScreen.currentFeedItem.whatsNew.let { whatsNew ->
                        if (whatsNew == null) navigator.back() else WhatsNewInCurrentApp(whatsNew)
                    }
                    is Screen.LeftoverIDEDirectories -> LeftoverIDEDirectories()
                    is Screen.LicenseAgreement -> LicenseAgreement(currentScreen.toolAndItem)
                    is Screen.ProposeInstall -> ProposeInstall(currentScreen.feedItem)
                    is Screen.ProposeEnterpriseConfig -> ProposeEnterpriseConfig(currentScreen.machineConfig)
                    is Screen.ModalAction -> ModalAction(currentScreen.message)
                    // With no current screen the scaffold body stays empty.
                    null -> {}
                }
            }
        }
    }
}
