/*
 * Builds project list and recents view models on demand, each call creating a new instance from a
 * Koin scope. The local and remote lists share one constructor and most dependencies. They differ
 * in the qualifier that selects the project manager and log collector, the environment id, and
 * whether favorites are supported. Remote lookups also pass the environment id as a Koin parameter
 * to those qualified definitions.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.ProjectViewManager
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModelImpl
import com.jetbrains.toolbox.viewmodel.recents.RecentsViewModel
import com.jetbrains.toolbox.viewmodel.recents.RecentsViewModelImpl
import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.StringQualifier
import org.koin.core.scope.Scope

internal class ProjectViewManagerImpl(
    private val koinScope: Scope,
    private val localQualifier: StringQualifier,
    private val remoteQualifier: StringQualifier
) : ProjectViewManager {
    /**
     * Uses the fixed DevEnvironmentId.local and the local qualifier for both the project manager
     * and the log collector. Favorites are enabled only for this list.
     */
    override fun localProjectList(): ProjectListViewModel {
        return ProjectListViewModelImpl(
            enviromentId = DevEnvironmentId.local,
            projectManager = koinScope.get(qualifier = localQualifier),
            toolManager = koinScope.get(),
            toolStateAggregator = koinScope.get(),
            remoteStatusAggregator = koinScope.get(),
            settingsManager = koinScope.get(),
            coroutineScope = koinScope.get(),
            projectLogCollector = koinScope.get(qualifier = localQualifier),
            safeProjectLauncher = koinScope.get(),
            i18n = koinScope.get<I18nManager>().state,
            supportsFavorites = true,
            projectIndexer = koinScope.inject()
        )
    }

    /**
     * The same devEnvironmentId is passed as a Koin parameter to both qualified lookups and also
     * stored as the list's environment id. Favorites are turned off here.
     */
    override fun remoteProjectList(devEnvironmentId: DevEnvironmentId): ProjectListViewModel {
        return ProjectListViewModelImpl(
            projectManager = koinScope.get(qualifier = remoteQualifier) {
                parametersOf(devEnvironmentId)
            },
            enviromentId = devEnvironmentId,
            toolManager = koinScope.get(),
            toolStateAggregator = koinScope.get(),
            remoteStatusAggregator = koinScope.get(),
            settingsManager = koinScope.get(),
            coroutineScope = koinScope.get(),
            projectLogCollector = koinScope.get(qualifier = remoteQualifier) {
                parametersOf(devEnvironmentId)
            },
            safeProjectLauncher = koinScope.get(),
            i18n = koinScope.get<I18nManager>().state,
            supportsFavorites = false,
            projectIndexer = koinScope.inject()
        )
    }

    /**
     * Resolves the project manager without a qualifier. It also resolves i18n by the constructor's
     * parameter type instead of reading I18nManager.state as the lists do. The caller supplies
     * uiCoroutineScope, while coroutineScope comes from the Koin scope.
     */
    override fun recentProjects(uiCoroutineScope: CoroutineScope): RecentsViewModel {
        return RecentsViewModelImpl(
            projectManager = koinScope.get(),
            safeProjectLauncher = koinScope.get(),
            settingsManager = koinScope.get(),
            toolManager = koinScope.get(),
            toolStateAggregator = koinScope.get(),
            i18n = koinScope.get(),
            coroutineScope = koinScope.get(),
            uiCoroutineScope = uiCoroutineScope,
            devEnvironmentManager = koinScope.get(),
            remoteStatusAggregator = koinScope.get(),
        )
    }
}
