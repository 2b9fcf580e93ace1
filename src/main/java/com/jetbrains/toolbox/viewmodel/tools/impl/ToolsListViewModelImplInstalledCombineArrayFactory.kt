/*
 * Gives combineInternal a fresh array of nulls on each call, with one slot per source flow.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import kotlinx.coroutines.flow.Flow

internal class ToolsListViewModelImplInstalledCombineArrayFactory(private val flows: Array<Flow<*>>) : () -> Array<Any?> {
	override operator fun invoke(): Array<Any?> {
		return arrayOfNulls(flows.size)
	}
}
