/*
 * Chooses the view for the navigator's current Screen subtype, getting view models from the tool
 * view manager and handing each view that subtype's own fields. Several branches look up a model
 * first and, when it is missing, call navigator.back() instead of drawing anything. Branches for
 * tool screens wrap their view in a CompositionLocalProvider, so LocalRemoteEnvironmentId gives
 * descendants the screen's devEnvironmentId.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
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

@Composable
internal fun ToolboxWindowScreenContent(currentScreen: Screen, toolboxUi: ToolboxUi) {
  // toolViewManager supplies the view models for many branches below, and both Main and Settings
  // take selfUpdateViewModel().
  val toolViewManager = toolboxUi.toolViewManager
  // Binding screen lets each branch smart-cast and read that subtype's properties.
  when (val screen = currentScreen) {
    is Screen.Main -> Main(toolViewManager.toolsList(), toolViewManager.selfUpdateViewModel())
    is Screen.Settings -> Settings(
      toolViewManager.selfUpdateViewModel(),
      screen.observableSelectedTab,
      screen.observableHighlightedField,
      toolViewManager.diskUsage(),
      screen.navigateBackOnLogin
    )

    is Screen.TestWhatsNew -> TestWhatsNew()
    is Screen.ThirdParty -> ThirdParty(ThirdPartyLibrariesViewModel(toolboxUi.osIntegrationManager))
    is Screen.InstalledToolMeta -> InstalledToolMeta(toolViewManager.installedToolMeta(screen.channelId))
    is Screen.NewAvailableTool -> {
      // If availableToolMeta finds no model for this toolId, the screen is left by stepping back
      // rather than shown.
      val model = toolViewManager.availableToolMeta(screen.toolId)
      if (model == null) {
        toolboxUi.navigator.back()
      } else CompositionLocalProvider(LocalRemoteEnvironmentId provides screen.devEnvironmentId) {
        NewAvailableToolContent(model, currentScreen)
      }
    }
    is Screen.NewToolVersions -> {
      // Same null handling as above, applied to the versions view model.
      val model = toolViewManager.getToolVersionsViewModel(screen.toolId)
      if (model == null) {
        toolboxUi.navigator.back()
      } else CompositionLocalProvider(LocalRemoteEnvironmentId provides screen.devEnvironmentId) {
        NewToolVersionsContent(model)
      }
    }
    is Screen.EndUserAgreement -> EndUserAgreement()
    is Screen.KitchenSink -> KitchenSink()
    is Screen.ServiceOverview -> {
      // Service screens look up their model through the composition-local service manager, not the
      // tool view manager.
      val serviceManager = LocalServiceManager.current
      // The first generator whose id matches serviceId wins, and any later duplicates are never
      // reached.
      val model = serviceManager.serviceGenerators.firstOrNull { service -> service.id == screen.serviceId }
      if (model == null) {
        toolboxUi.navigator.back()
      } else {
        // Only the matched id is passed on, not the generator itself.
        ServiceOverview(model.id)
      }
    }
    is Screen.WhatsNewInInstalledTool -> {
      // Unlike the neighbouring branches there is no null check, so whatever this returns is
      // rendered.
      val model = toolViewManager.getWhatsNewInInstalledToolViewModel(screen.channelId, screen.displayForUpdate)
      CompositionLocalProvider(LocalRemoteEnvironmentId provides screen.devEnvironmentId) {
        WhatsNewInInstalledToolContent(model)
      }
    }
    is Screen.WhatsNewInAvailableTool -> {
      val model = toolViewManager.getWhatsNewInAvailableToolViewModel(screen.distributionId)
      // Collecting the model's state makes this branch recompose on every state change, so if
      // whatsNew later turns null the user is also sent back.
      val state = model.state.collectAsState().value
      val whatsNew = state.whatsNew

      if (whatsNew == null) {
        toolboxUi.navigator.back()
      } else {
        CompositionLocalProvider(LocalRemoteEnvironmentId provides screen.devEnvironmentId) {
          WhatsNewInAvailableToolStateContent(model)
        }
      }
    }
    is Screen.WhatsNewInApp -> WhatsNewInLatestApp(toolViewManager.selfUpdateViewModel())
    is Screen.WhatsNewInCurrentApp -> {
      // The screen carries its own whatsNew, so this check needs no view model.
      if (screen.whatsNew == null) {
        toolboxUi.navigator.back()
      } else {
        WhatsNewInCurrentApp(screen.nameAndVersion, screen.whatsNew)
      }
    }

    is Screen.LeftoverIDEDirectories -> LeftoverIDEDirectories(toolViewManager.diskUsage())
    is Screen.LicenseAgreement -> LicenseAgreement(
      toolViewManager.licenseAgreement(
        screen.licenseAgreement,
        screen.toolName
      )
    )

    is Screen.ProposeInstall -> ProposeInstall(
      toolViewManager.proposeInstall(screen.toolBuild)
    )

    is Screen.ProposeEnterpriseConfig -> ProposeEnterpriseConfig(screen.machineConfig)

    is Screen.ModalAction -> ModalAction(screen.message)

    is Screen.Onboarding -> Onboarding()
  }
}
