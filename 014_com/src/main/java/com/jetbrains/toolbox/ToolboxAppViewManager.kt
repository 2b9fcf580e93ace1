/*
 * Declares the factories the app uses to obtain its top-level view models: onboarding, agreement,
 * self-update, settings, cleanup, enterprise dialogs and the main tabs. Some factories take a
 * CoroutineScope or a callback from the caller, and the rest take no arguments.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.viewmodel.EndUserAgreementViewModel
import com.jetbrains.toolbox.viewmodel.MainTabsViewModel
import com.jetbrains.toolbox.viewmodel.OnboardingViewModel
import com.jetbrains.toolbox.viewmodel.ToolboxVersionUpdateDialogViewModel
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.enterprise.EnterpriseLicenseLimitDialogViewModel
import com.jetbrains.toolbox.viewmodel.enterprise.EnterpriseProxySettingsConfigurationViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.tools.FrontendToolCleanupViewModel

import kotlinx.coroutines.CoroutineScope

interface ToolboxAppViewManager {
    /**
     * Both the scope and the onFinish callback come from the caller and are handed to the
     * onboarding view model.
     */
    fun onboarding(coroutineScope: CoroutineScope, onFinish: () -> Unit): OnboardingViewModel

    fun endUserAgreement(): EndUserAgreementViewModel

    fun selfUpdateViewModel(): SelfUpdateViewModel

    /**
     * The settings view model runs with a scope the caller supplies, not one held by the
     * implementation.
     */
    fun settingsViewModel(coroutineScope: CoroutineScope): SettingsViewModel

    fun leftoverIDEDirectories(): LeftoverIDEDirectoriesViewModel

    fun frontendToolsCleanup(): FrontendToolCleanupViewModel

    fun toolboxVersionUpdateDialog(): ToolboxVersionUpdateDialogViewModel

    fun enterpriseLicenseLimitDialog(): EnterpriseLicenseLimitDialogViewModel

    /**
     * Takes an id string and the caller's scope, the only factory here that needs both.
     */
    fun enterpriseProxySettingsConfigurationViewModel(id: String, coroutineScope: CoroutineScope): EnterpriseProxySettingsConfigurationViewModel

    /**
     * Receives a callback taking a Tab. No scope is passed to this factory.
     */
    fun mainTabsViewModel(onTabChanged: (Tab) -> Unit): MainTabsViewModel
}
