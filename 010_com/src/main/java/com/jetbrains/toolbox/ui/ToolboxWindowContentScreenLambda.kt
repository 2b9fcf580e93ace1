/*
 * Picks and draws the view for one navigator screen by matching on the screen's type, and fetches
 * each view's model from the managers on toolboxUi. Some screens have a model or content that can
 * be absent, such as an available tool, its versions, a service or what's-new text. When it is
 * missing, they call navigator.back() instead of drawing anything. Screens tied to a remote
 * environment supply its id through LocalRemoteEnvironmentId around their content. The three
 * Gateway screens draw nothing.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.EndUserAgreement
import com.jetbrains.toolbox.ui.views.KitchenSink
import com.jetbrains.toolbox.ui.views.LeftoverIDEDirectories
import com.jetbrains.toolbox.ui.views.LicenseAgreement
import com.jetbrains.toolbox.ui.views.WidgetMain as Main
import com.jetbrains.toolbox.ui.views.ModalAction
import com.jetbrains.toolbox.ui.views.onboarding.OnboardingScreen as Onboarding
import com.jetbrains.toolbox.ui.views.onboarding.ProposeEnterpriseConfig
import com.jetbrains.toolbox.ui.views.ProposeInstall
import com.jetbrains.toolbox.ui.views.ServiceOverview
import com.jetbrains.toolbox.ui.views.ThirdParty
import com.jetbrains.toolbox.ui.views.WhatsNewInCurrentApp
import com.jetbrains.toolbox.ui.views.WhatsNewInLatestApp
import com.jetbrains.toolbox.ui.views.settings.Settings
import com.jetbrains.toolbox.ui.views.settings.TestWhatsNew
import com.jetbrains.toolbox.ui.views.tools.installed.InstalledToolMeta
import com.jetbrains.toolbox.viewmodel.dependencies.ThirdPartyLibrariesViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel

/**
 * currentScreen is fixed at construction; the box lambda builds a new instance with the latest
 * screen each time it recomposes.
 */
internal class ToolboxWindowContentScreenLambda(
    private val currentScreen: Screen,
    private val toolboxUi: ToolboxUi,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Binding currentScreen to screen lets each branch read its subtype's fields, such as
        // toolId or devEnvironmentId, through a smart cast.
        when (val screen = currentScreen) {
            is Screen.Main -> Main(
                toolboxUi.toolViewManager.toolsList() as ToolsListViewModel,
                toolboxUi.projectViewManager.projectList(),
                toolboxUi.toolboxAppViewManager.selfUpdateViewModel(),
                toolboxUi.toolboxAppViewManager.toolboxVersionUpdateDialog()
            )

            is Screen.Settings -> Settings(
                toolboxUi.toolboxAppViewManager.settingsViewModel(rememberCoroutineScope()),
                toolboxUi.toolboxAppViewManager.selfUpdateViewModel(),
                screen.observableSelectedTab,
                screen.observableHighlightedField,
                screen.navigateBackOnLogin,
            )

            is Screen.TestWhatsNew -> TestWhatsNew()
            is Screen.ThirdParty -> ThirdParty(ThirdPartyLibrariesViewModel(toolboxUi.osIntegrationManager))
            is Screen.InstalledToolMeta -> InstalledToolMeta(toolboxUi.toolViewManager.installedToolMeta(screen.data.channelId))
            is Screen.NewAvailableTool -> {
                // availableToolMeta may give null for this toolId, which is handled just below.
                val model = toolboxUi.toolViewManager.availableToolMeta(screen.toolId)

                if (model == null) {
                    // Without a model there is nothing to draw, so this branch leaves the screen
                    // instead.
                    toolboxUi.navigator.back()
                } else {
                    // Composables below read the remote environment id from
                    // LocalRemoteEnvironmentId instead of taking it as a parameter. The other
                    // providers in this when work the same way.
                    CompositionLocalProvider(
                        LocalRemoteEnvironmentId provides screen.devEnvironmentId,
                    ) {
                        // The whole screen is passed along with the model, so the content can use
                        // more of its fields.
                        AvailableToolContent(model, screen)
                    }
                }
            }

            is Screen.NewToolVersions -> {
                val model = toolboxUi.toolViewManager.getToolVersionsViewModel(screen.toolId)
                // Same null handling as for an available tool: no versions model means going back.
                if (model == null) {
                    toolboxUi.navigator.back()
                } else {
                    CompositionLocalProvider(
                        LocalRemoteEnvironmentId provides screen.devEnvironmentId,
                    ) {
                        // Only the model is passed; the environment id is read from the provider
                        // above.
                        ToolVersionsContent(model)
                    }
                }
            }

            is Screen.EndUserAgreement -> EndUserAgreement()
            is Screen.KitchenSink -> KitchenSink()
            is Screen.ServiceOverview -> {
                val serviceManager = LocalServiceManager.current
                // find returns the first generator whose id equals serviceId, or null if there is
                // none; with duplicate ids the first one wins.
                val serviceGenerator = serviceManager.serviceGenerators.find {
                    it.id == screen.serviceId
                }

                if (serviceGenerator == null) {
                    toolboxUi.navigator.back()
                } else {
                    // Only the id is passed on; the lookup above just checks that a generator with
                    // it exists.
                    ServiceOverview(serviceGenerator.id)
                }
            }

            is Screen.WhatsNewInInstalledTool -> {
                CompositionLocalProvider(
                    LocalRemoteEnvironmentId provides screen.devEnvironmentId,
                ) {
                    // No model is checked here: the content gets toolboxUi and currentScreen
                    // rather than a prepared model.
                    WhatsNewInInstalledToolContent(toolboxUi, currentScreen)
                }
            }

            is Screen.WhatsNewInAvailableTool -> {
                // This view model is requested by distributionId each time the branch recomposes.
                val whatsNewInAvailableToolViewModel =
                    toolboxUi.toolViewManager.getWhatsNewInAvailableToolViewModel(screen.distributionId)
                // Collecting its state makes the branch recompose when the state changes, so
                // whatsNew is checked again on each emission.
                val whatsNewState by whatsNewInAvailableToolViewModel.state.collectAsState()

                if (whatsNewState.whatsNew == null) {
                    toolboxUi.navigator.back()
                } else {
                    CompositionLocalProvider(
                        LocalRemoteEnvironmentId provides screen.devEnvironmentId,
                    ) {
                        // The content gets the view model itself, not the collected state.
                        WhatsNewInAvailableToolContent(whatsNewInAvailableToolViewModel)
                    }
                }
            }

            is Screen.WhatsNewInApp -> WhatsNewInLatestApp(toolboxUi.toolboxAppViewManager.selfUpdateViewModel())
            is Screen.WhatsNewInCurrentApp -> {
                // Here the what's-new content travels on the screen object, and a null value sends
                // the user back.
                if (screen.whatsNew == null) {
                    toolboxUi.navigator.back()
                } else {
                    // screen.whatsNew is smart-cast to non-null here because the null case is
                    // handled above.
                    WhatsNewInCurrentApp(screen.nameAndVersion, screen.whatsNew)
                }
            }

            is Screen.LeftoverIDEDirectories -> LeftoverIDEDirectories(toolboxUi.toolboxAppViewManager.leftoverIDEDirectories())
            is Screen.GatewayPlugins -> {}

            is Screen.LicenseAgreement -> LicenseAgreement(
                toolboxUi.toolViewManager.licenseAgreement(
                    screen.licenseAgreement,
                    screen.toolName
                )
            )

            is Screen.ProposeInstall -> ProposeInstall(toolboxUi.toolViewManager.proposeInstall(screen.toolBuild))
            is Screen.ProposeEnterpriseConfig -> ProposeEnterpriseConfig(
                toolboxUi.toolViewManager.joinEnterprise(screen.machineConfig)
            )

            is Screen.ModalAction -> ModalAction(screen.message)
            is Screen.Onboarding -> Onboarding()
            is Screen.GatewayProvider -> {}
            is Screen.GatewayEnvironment -> {}
        }
    }
}
