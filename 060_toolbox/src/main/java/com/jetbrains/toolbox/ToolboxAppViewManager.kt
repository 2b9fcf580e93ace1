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

/**
 * Produces the view-models for the application's dialogs, menus and screens.
 */
interface ToolboxAppViewManager {

    /**
     * Creates a view-model for the onboarding dialog
     */
    fun onboarding(coroutineScope: CoroutineScope, isCompleted: Boolean, onComplete: () -> Unit): OnboardingViewModel

    /**
     * Creates a view-model for the end user license agreement
     */
    fun endUserAgreement(): EndUserAgreementViewModel

    /**
     * Creates a view-model for the self-update notification dialog
     */
    fun selfUpdateViewModel(): SelfUpdateViewModel

    /**
     * Create a view-model for the application main menu
     */
    fun mainMenuViewModel(): MainMenuViewModel

    /**
     * The caller supplies the coroutine scope the settings view-model runs in.
     */
    fun settingsViewModel(coroutineScope: CoroutineScope): SettingsViewModel

    fun jbAccountViewModel(): JBAccountViewModel

    /**
     * Create a view-model that can present a list of left-over IDE directories
     */
    fun leftoverIDEDirectories(): LeftoverIDEDirectoriesViewModel

    /**
     * ViewModel for urls from `MetaTool`s that are available, but not installed.
     */
    fun frontendToolsCleanup(): FrontendToolCleanupViewModel
    fun toolboxVersionUpdateDialog(): ToolboxVersionUpdateDialogViewModel

    fun enterpriseLicenseLimitDialog(): EnterpriseLicenseLimitDialogViewModel

    /**
     * The url and shouldOpenLogin flag are passed through to the join flow; the caller owns the
     * coroutine scope.
     */
    fun joinEnterprise(url: String, shouldOpenLogin: Boolean, coroutineScope: CoroutineScope): JoinEnterpriseViewModel

    /**
     * The callback is handed the Tab to switch to when the view-model asks to open it.
     */
    fun mainTabsViewModel(onOpeninstalledToolsTab: ((Tab) -> Unit)): MainTabsViewModel
}
