/*
 * Maps each upstream value, cast to SelfSettings, to its advanced showInstalledBuild flag; a value
 * of any other type throws ClassCastException.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.settings.SelfSettings
import kotlinx.coroutines.flow.FlowCollector

internal class ToolsListViewModelImplInstalledShowBuildCollector<T>(private val downstream: FlowCollector<Boolean>) : FlowCollector<T> {
	override suspend fun emit(value: T) {
		downstream.emit((value as SelfSettings).advanced.showInstalledBuild)
	}
}
