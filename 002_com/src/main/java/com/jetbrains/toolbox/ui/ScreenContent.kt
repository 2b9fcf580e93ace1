/*
 * Renders the one `Screen` fixed at construction by dispatching on its subtype inside `Content()`.
 * Most branches fetch a view model from one of the managers held by `ToolboxUi` and pass it to the
 * matching view. Some factories also receive `uiCoroutineScope`, and onboarding factories receive
 * a completion callback that navigates through `ui.navigator`. Branches whose lookup yields null,
 * or whose screen lacks its data, call `ui.navigator.back()` instead of composing a view. Screens
 * not listed compose nothing.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.EnvironmentViewManager
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.EndUserAgreement
import com.jetbrains.toolbox.ui.views.EnterpriseProxySettingsConfiguration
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
import com.jetbrains.toolbox.ui.views.ide.Welcome
import com.jetbrains.toolbox.ui.views.WhatsNewInCurrentApp
import com.jetbrains.toolbox.ui.views.WhatsNewInLatestApp
import com.jetbrains.toolbox.ui.views.settings.Settings
import com.jetbrains.toolbox.ui.views.settings.TestWhatsNew
import com.jetbrains.toolbox.ui.views.tools.installed.InstalledToolMeta
import com.jetbrains.toolbox.ui.views.tools.installed.OtherVersions
import com.jetbrains.toolbox.ui.views.tools.installed.WhatsNew
import com.jetbrains.toolbox.viewmodel.dependencies.ThirdPartyLibrariesViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * The screen is a constructor value, so showing a different screen needs a new instance.
 * `uiCoroutineScope` is the scope handed to view-model factories that launch work.
 */
internal class ScreenContent(private val currentScreen: Screen, private val ui: ToolboxUi, private val uiCoroutineScope: CoroutineScope) {

    @Composable
    fun Content() {
        // Binding the subject to `screen` lets each branch smart-cast and read subtype properties
        // such as `screen.toolId` or `screen.channelId`.
        when (val screen = currentScreen) {
            is Screen.Main -> {
                // `remember` keeps the flow returned by `toolsList()` across recompositions.
                // `collectAsState()` without an initial value applies only to a `StateFlow` and
                // recomposes this branch on each new model.
                val model by remember { ui.toolViewManager.toolsList() }.collectAsState()
                // `model` is a delegated property, so it is copied into `localModel` to allow
                // smart casts to the `ModelState` subtypes.
                when(val localModel = model) {
                    is EnvironmentViewManager.ModelState.Loading -> {
                        // nothing is shown while the tool list is loading
                    }
                    is EnvironmentViewManager.ModelState.Error -> {
                            localModel.status
                    }
                    is EnvironmentViewManager.ModelState.Success -> {
                        // Reached only once the tool list has loaded, because `localModel.state`
                        // exists only on `Success`.
                        Main(
                            localModel.state,
                            projectsModel = ui.projectViewManager.localProjectList(),
                            selfUpdate = ui.toolboxAppViewManager.selfUpdateViewModel(),
                            versionUpdate = ui.toolboxAppViewManager.toolboxVersionUpdateDialog(),
                            licenseLimit = ui.toolboxAppViewManager.enterpriseLicenseLimitDialog(),
                            onboardingVM = ui.toolboxAppViewManager.onboarding(uiCoroutineScope) {
                                // Runs when onboarding completes from the main screen, and always
                                // navigates to `Main`.
                                ui.navigator.navigate(Screen.Main, true)
                            },
                        )
                    }
                }
            }

            is Screen.Settings -> {
                // The tab and highlighted field come from the screen as observables, so whoever
                // navigated here can choose which tab and field the settings view opens on.
                Settings(
                    viewModel = ui.toolboxAppViewManager.settingsViewModel(uiCoroutineScope),
                    selfUpdateVM = ui.toolboxAppViewManager.selfUpdateViewModel(),
                    observableSelectedTab = screen.observableSelectedTab,
                    observableHighlightedField = screen.observableHighlightedField,
                    navigateBackOnLogin = screen.navigateBackOnLogin
                )
            }

            is Screen.TestWhatsNew -> TestWhatsNew()

            is Screen.ThirdParty -> ThirdParty(
                ThirdPartyLibrariesViewModel(ui.osIntegrationManager)
            )

            is Screen.InstalledToolMeta -> {
                InstalledToolMeta(viewModel = ui.toolViewManager.installedToolMeta(screen.data.channelId))
            }

            is Screen.NewAvailableTool -> {
                // The lookup by `toolId` can return null, for example when the tool is no longer
                // available.
                val viewModel = ui.toolViewManager.availableToolMeta(screen.toolId)
                if (viewModel == null) {
                    // A missing view model sends the user back rather than rendering an empty
                    // overview.
                    ui.navigator.back()
                } else {
                    // Fully qualified because `tools.available` has its own `Overview` and
                    // `WhatsNew`, distinct from the imported installed-tool `WhatsNew`.
                    com.jetbrains.toolbox.ui.views.tools.available.Overview(
                        model = viewModel,
                        observableSelectedTab = screen.observableSelectedTab
                    )
                }
            }

            is Screen.NewToolVersions -> {
                // Same null-then-back pattern as the available-tool branch, keyed by `toolId`.
                val viewModel = ui.toolViewManager.getToolVersionsViewModel(screen.toolId)
                if (viewModel == null) {
                    ui.navigator.back()
                } else {
                    OtherVersions(
                        model = viewModel
                    )
                }
            }

            is Screen.EndUserAgreement -> EndUserAgreement(
                ui.toolboxAppViewManager.onboarding(uiCoroutineScope) {
                    // The destination is computed from the current global UI state via `toScreen`,
                    // not fixed to `Main`, so finishing the agreement returns to whatever screen
                    // that state maps to.
                    ui.navigator.navigate(
                        ui.toScreen(ui.uiGlobalStateManager.state.value),
                        true
                    )
                }
            )

            is Screen.KitchenSink -> KitchenSink(ui.toolViewManager.kitchenSink())

            is Screen.ServiceOverview -> {
                // The service is searched by id among the `serviceGenerators` of the
                // composition-local `LocalServiceManager`. The first match wins.
                val service =
                    LocalServiceManager.current.serviceGenerators.find { it.id == screen.serviceId }
                if (service == null) {
                    // An unknown `serviceId` navigates back instead of composing.
                    ui.navigator.back()
                } else {
                    ServiceOverview(
                        id = service.id
                    )
                }
            }

            is Screen.WhatsNewInInstalledTool -> WhatsNew(
                viewModel = ui.toolViewManager.getWhatsNewInInstalledToolViewModel(
                    screen.channelId,
                    screen.displayForUpdate
                )
            )

            is Screen.WhatsNewInAvailableTool -> com.jetbrains.toolbox.ui.views.tools.available.WhatsNew(
                viewModel = ui.toolViewManager.getWhatsNewInAvailableToolViewModel(screen.distributionId)
            )

            is Screen.WhatsNewInApp -> WhatsNewInLatestApp(
                model = ui.toolboxAppViewManager.selfUpdateViewModel(),
            )

            is Screen.WhatsNewInCurrentApp -> {
                // A screen carrying no release notes has nothing to show, so it goes back.
                if (screen.whatsNew == null) {
                    ui.navigator.back()
                } else {
                    // `whatsNew` is passed only after the null check above.
                    WhatsNewInCurrentApp(
                        nameAndVersion = screen.nameAndVersion,
                        whatsNew = screen.whatsNew,
                    )
                }
            }

            is Screen.LeftoverIDEDirectories -> LeftoverIDEDirectories(
                ui.toolboxAppViewManager.leftoverIDEDirectories()
            )

            is Screen.LicenseAgreement -> LicenseAgreement(
                viewModel = ui.toolViewManager.licenseAgreement(
                    screen.licenseAgreement,
                    screen.toolName
                )
            )

            is Screen.ProposeInstall -> ProposeInstall(
                viewModel = ui.toolViewManager.proposeInstall(screen.toolBuild)
            )

            is Screen.ProposeEnterpriseConfig -> ProposeEnterpriseConfig(
                viewModel = ui.toolViewManager.joinEnterprise(
                    screen.machineConfig,
                    screen.cwmConnectionAfterJoin
                )
            )

            is Screen.ModalAction -> ModalAction(message = screen.message)

            is Screen.Onboarding -> Onboarding(
                ui.toolboxAppViewManager.onboarding(uiCoroutineScope) {
                    // Same completion handling as the end-user agreement: navigate to the screen
                    // derived from the current global state.
                    ui.navigator.navigate(
                        ui.toScreen(ui.uiGlobalStateManager.state.value),
                        true
                    )
                }
            )

            is Screen.EnterpriseProxySettingsConfiguration -> EnterpriseProxySettingsConfiguration(
                viewModel = ui.toolboxAppViewManager.enterpriseProxySettingsConfigurationViewModel(
                    screen.configURL,
                    uiCoroutineScope
                )
            )

            is Screen.Welcome -> Welcome(
                ui.welcomeScreenManager.getModel(screen.channelId)
            )

            else -> Unit
        }
    }
}
