/*
 * Shows onboarding by getting an onboarding view model from the app view manager and switching on
 * its current sub-screen. The view model's state flow is collected inside View, so each new value
 * recomposes the content and picks the welcome, end-user agreement or proxy settings screen. The
 * agreement and proxy screens go back to welcome through the view model. The exit callback leaves
 * onboarding by navigating twice.
 */
package com.jetbrains.toolbox.ui.views.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.ui.ScreenManager
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.rememberComputationScope
import com.jetbrains.toolbox.viewmodel.OnboardingViewScreenState

class OnboardingView(private val toolboxAppViewManager: ToolboxAppViewManager,
                     private val screenManager: ScreenManager,
                     private val uiGlobalStateManager: UIGlobalState
) :
  UiRenderer<Screen.Onboarding> {
  @Composable
  override fun render(data: Screen.Onboarding) {
    val navigator = LocalNavigator.current
    val eaManager = toolboxAppViewManager
    val scope = rememberComputationScope()
    val onboardingViewModel = eaManager.onboarding(
      scope = scope,
      isInEnterpriseManagedSettingsScreenOnStart = data.isEnterpriseBlockedScreen()) {
      // Leaving onboarding: reset to the normal modal state, then show the current global state
      navigator.navigate(screenManager.toScreen(UIModalState.Normal), true)
      // The global state is read when the callback runs, not when render ran.
      navigator.navigate(screenManager.toScreen(uiGlobalStateManager.state.value), true)
    }
    View(data = data) {
      val onboardingViewState by onboardingViewModel.state.collectAsState()

      when (onboardingViewState.screen) {
        OnboardingViewScreenState.Welcome -> {
          val isAdminInit = onboardingViewState.enterpriseConfig?.isAdminLevel()
          val machineConfigInit = onboardingViewState.enterpriseConfig?.machineConfig
          // Both values are nullable, so a null enterpriseConfig makes machineConfigInit null and
          // falls through to the welcome view. With a machine config present, either an
          // admin-level config or a true blockTbaWhenReLoginRequired is enough to choose the IDE
          // services view.
          if (machineConfigInit != null && (isAdminInit == true || onboardingViewState.blockTbaWhenReLoginRequired == true)) {
            IdeServicesOnboardingView(
              onboardingViewModel = onboardingViewModel,
              machineConfig = machineConfigInit
            )
          }
          else WelcomeOnboardingView(onboardingViewModel)
        }

        OnboardingViewScreenState.EndUserAgreement -> {
          val eua = onboardingViewModel.endUserAgreementViewModel.euaText
          // The callback hands control back to the welcome sub-screen, as the proxy settings
          // screen does below.
          EndUserAgreementView(eua = eua) { onboardingViewModel.showWelcomeScreen() }
        }

        OnboardingViewScreenState.ProxySettings -> {
          val proxyViewModel = onboardingViewModel.proxySettingsViewModel
          ProxySettingsView(proxySettingsViewModel = proxyViewModel) { onboardingViewModel.showWelcomeScreen() }
        }
      }
    }
  }
}
