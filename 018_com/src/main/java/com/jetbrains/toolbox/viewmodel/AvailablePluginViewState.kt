/*
 * Holds the state shown for an available plugin: the shared PluginViewState fields plus a
 * description and an optional action progress.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.gateway.PluginId
import com.jetbrains.toolbox.tools.image.ImageData

data class AvailablePluginViewState(
    override val id: PluginId,
    override val name: String,
    val description: String,
    override val icon: ImageData?,
    override val bundled: Boolean,
    val actionProgress: ActionProgress?,
) : PluginViewState {

    companion object Factory
}
