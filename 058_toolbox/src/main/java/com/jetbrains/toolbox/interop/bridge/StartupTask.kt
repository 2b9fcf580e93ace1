/*
 * Runs a fixed startup sequence on the calling thread. It loads plugins, refreshes the
 * VersionManager, computes a scheduled update, updates all apps, reloads repository defaults,
 * refreshes again and finally mutates state with the RefreshHandler object. An exception from any
 * step skips all later steps.
 */
package com.jetbrains.toolbox.interop.bridge

import com.jetbrains.toolbox.AppManager
import com.jetbrains.toolbox.DefaultResultSource
import com.jetbrains.toolbox.PluginRepository
import com.jetbrains.toolbox.RepositoryDefaults
import com.jetbrains.toolbox.StateManager
import com.jetbrains.toolbox.UpdateTrigger
import com.jetbrains.toolbox.VersionManager
import kotlin.jvm.internal.Lambda

internal class StartupTask(private val manager: PluginRepository,
                  private val settings: VersionManager,
                  private val tracker: DefaultResultSource,
                  private val notifier: AppManager,
                  private val config: StateManager) : Lambda<Unit>(0), () -> Unit {

    override fun invoke() {
        startup()
    }


    fun startup() {
        manager.loadPlugins()
        settings.refresh()
        tracker.compute(UpdateTrigger.SCHEDULED_UPDATE)
        notifier.updateAll()
        // Default-argument variant: mask 1 leaves the flag at its default value.
        RepositoryDefaults.reload(manager, false, 1, null)
        settings.refresh()
        // RefreshHandler is a singleton, so no new callback is created per startup.
        config.mutateState(RefreshHandler)
    }

}
