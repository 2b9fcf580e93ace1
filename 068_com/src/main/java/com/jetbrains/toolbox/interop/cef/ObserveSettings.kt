/*
 * Connects settings changes to the rest of the app. One handler is built by settingsChangeHandler
 * from the project, OS integration, statistics, feed, local-application and application managers,
 * then registered against the self settings manager's settings. The function suspends, so it must
 * be called from a coroutine.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.LocalApplicationsFeed
import com.jetbrains.toolbox.integration.OSIntegrationManagerImpl
import com.jetbrains.toolbox.settings.SettingsManagerImpl
import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.projects.manager.LocalProjectsManagerImpl
import com.jetbrains.toolbox.util.onChange

internal suspend fun observeSettings(
    selfSettingsManager: SettingsManagerImpl,
    projectsManager: LocalProjectsManagerImpl,
    osIntegrationManager: OSIntegrationManagerImpl,
    statisticsManager: StatisticsManagerImpl,
    localFeed: LocalApplicationsFeed,
    locals: LocalApplications,
    applicationManager: ApplicationManagerImpl
) {
    // The settings manager is both the source of the changes and one of the managers passed into
    // the handler those changes trigger.
    selfSettingsManager.settings.onChange(
        settingsChangeHandler(
            projectsManager = projectsManager,
            osIntegrationManager = osIntegrationManager,
            selfSettingsManager = selfSettingsManager,
            statisticsManager = statisticsManager,
            localFeed = localFeed,
            locals = locals,
            applicationManager = applicationManager
        )
    )
}
