/*
 * Turns a flow of SelfSettings into a flow of their projects maps. Each collect collects
 * selfSettingsFlow again and emits settings.projects for every settings value, repeats included.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.settings.ProjectSettings
import com.jetbrains.toolbox.settings.SelfSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CustomLaunchMethodUpdaterUpdateProjectModelFlow(
    private val selfSettingsFlow: Flow<SelfSettings>
) : Flow<Map<String, ProjectSettings>> {
    override suspend fun collect(collector: FlowCollector<Map<String, ProjectSettings>>) {
        selfSettingsFlow.collect { settings -> collector.emit(settings.projects) }
    }
}
