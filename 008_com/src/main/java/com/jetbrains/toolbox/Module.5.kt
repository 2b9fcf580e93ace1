/*
 * Builds the core Koin module: coreModule merges lazyCoreModule with a set of singletons flagged
 * createdAtStart, which Koin creates when it starts even if nothing asks for them. Each eager
 * singleton gets its collaborators through get(), so ToolManager, CoroutineScope and the other
 * requested types must be resolvable from loaded modules, or startup fails.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.enterprise.EnterpriseAppVersionChecker
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.projects.ProjectSource
import com.jetbrains.toolbox.manager.projects.ProjectSourceUpdater
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.managers.LazyToolManagerProvider
import com.jetbrains.toolbox.managers.RestartDuringUpdateDisabler
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.subscriptions.AutoUpdateToolsAppSettingSubscription
import kotlinx.coroutines.CoroutineScope
import name.kropp.kotlinx.gettext.I18n
import org.koin.core.module.Module
import org.koin.dsl.module

// Singletons that are created as soon as Koin starts.
private val eagerCoreModule = module {
	single(createdAtStart = true) {
		LazyToolManagerProvider.Initializer(get<ToolManager>())
	}
	single(createdAtStart = true) {
		EnterpriseAppVersionChecker(get<EnterpriseConfigManager>(), get<DownloadManager>(), get<ApplicationsRefresher>(), get<ToolManager>(), get<SnackbarManager>(), get<CoroutineScope>())
	}
	single(createdAtStart = true) {
		AutoUpdateToolsAppSettingSubscription(get<SettingsManager>().settings, get<ToolManager>())
	}
	single(createdAtStart = true) {
		UpdatesAvailableNotifier(get<ApplicationsRefresher>(), get<ToolManager>(), get<Notifications>(), get<I18n>(), get<CoroutineScope>())
	}
	single(createdAtStart = true) {
		RestartDuringUpdateDisabler(get<ToolManager>(), get<AppRestartInhibitor>(), get<CoroutineScope>())
	}
	single(createdAtStart = true) {
		// getAll collects every definition bound to ProjectSource into a list; with none
		// registered, the updater receives an empty list instead of failing.
		ProjectSourceUpdater(getAll<ProjectSource>(), get<CoroutineScope>())
	}
}

/**
 * Keeping both modules in one value means a single load brings in the lazy definitions together
 * with the eager singletons that depend on them.
 */
val coreModule: Module = module {
	includes(lazyCoreModule)
	includes(eagerCoreModule)
}
