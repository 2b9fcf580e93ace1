/*
 * Supplies the available tools, each with its versions, as a flow of collections.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.tools.model.ToolWithVersions

import kotlinx.coroutines.flow.Flow

interface AvailableToolSource {
    val state: Flow<Collection<ToolWithVersions>>
}
