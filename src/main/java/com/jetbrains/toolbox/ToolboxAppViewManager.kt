/*
 * Declares the factory contract through which the app gets the view model for each screen and
 * dialog, so callers never construct view models themselves. Some factories take the caller's
 * CoroutineScope or callbacks, while the rest take no arguments.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.viewmodel.EndUserAgreementViewModel
import com.jetbrains.toolbox.viewmodel.MainTabsViewModel
import com.jetbrains.toolbox.viewmodel.OnboardingViewModel
import com.jetbrains.toolbox.viewmodel.ToolboxVersionUpdateDialogViewModel
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.enterprise.EnterpriseLicenseLimitDialogViewModel
import com.jetbrains.toolbox.viewmodel.enterprise.JoinEnterpriseViewModel
import com.jetbrains.toolbox.viewmodel.jbaccount.JBAccountViewModel
import com.jetbrains.toolbox.viewmodel.mainmenu.MainMenuViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.tools.FrontendToolCleanupViewModel

import kotlinx.coroutines.CoroutineScope

interface ToolboxAppViewManager {

  /**
   * Takes the caller's scope, whether to show the intro, and a callback that lets the caller
   * decide what follows onboarding.
   */
  fun onboarding(scope: CoroutineScope, showIntro: Boolean, onFinished: () -> Unit): OnboardingViewModel

  fun endUserAgreement(): EndUserAgreementViewModel

  fun selfUpdateViewModel(): SelfUpdateViewModel

  fun mainMenuViewModel(): MainMenuViewModel

  fun settingsViewModel(scope: CoroutineScope): SettingsViewModel

  /**
   * Returns the nested SettingsViewModel.Terminal type rather than the full settings view model,
   * and also needs a scope.
   */
  fun terminalSettingsViewModel(scope: CoroutineScope): SettingsViewModel.Terminal

  fun jbAccountViewModel(): JBAccountViewModel

  fun leftoverIDEDirectories(): LeftoverIDEDirectoriesViewModel

  fun frontendToolsCleanup(): FrontendToolCleanupViewModel

  fun toolboxVersionUpdateDialog(): ToolboxVersionUpdateDialogViewModel

  fun enterpriseLicenseLimitDialog(): EnterpriseLicenseLimitDialogViewModel

  /**
   * The address string is passed through unchanged, together with the intro flag and scope.
   */
  fun joinEnterprise(address: String, showIntro: Boolean, scope: CoroutineScope): JoinEnterpriseViewModel

  /**
   * The caller supplies the handler that receives each selected Tab.
   */
  fun mainTabsViewModel(onTabSelected: (Tab) -> Unit): MainTabsViewModel
}
