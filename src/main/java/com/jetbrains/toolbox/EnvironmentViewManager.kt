/*
 * Declares how the rest of the program obtains view models as StateFlows that it can observe. Most
 * getters take the parameters that identify the view (a tool, channel or distribution) plus a
 * CoroutineScope supplied by the caller. Detail views wrap their model in ModelState, so observers
 * can tell loading, success and error apart. The tools list, settings and self-update flows are
 * nullable instead.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolData
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInAvailableToolViewModel
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

interface EnvironmentViewManager {
    /**
     * A property rather than a getter, so it takes no scope; null is the only non-model value it
     * can hold.
     */
    val toolsListViewModel: StateFlow<ToolsListViewModel?>
    fun getAvailableToolMetaView(toolId: ToolId, toolName: String, publishCoroutineScope: CoroutineScope): StateFlow<ModelState<AvailableToolMetaViewModel>>
    fun getInstalledToolsMetaView(data: InstalledToolData, publishCoroutineScope: CoroutineScope): StateFlow<ModelState<InstalledToolMetaViewModel>>
    /**
     * displayForUpdate is passed through unchanged and is the only boolean input in the interface.
     */
    fun getWhatsNewInInstalledToolViewModel(channelId: ChannelId, displayForUpdate: Boolean, publishCoroutineScope: CoroutineScope): StateFlow<ModelState<WhatsNewInInstalledToolViewModel>>
    fun getAvailableVersionView(toolId: ToolId, toolName: String, publishCoroutineScope: CoroutineScope): StateFlow<ModelState<ToolVersionsViewModel>>
    fun getLeftoverIDEDirectoriesModel(publishCoroutineScope: CoroutineScope): StateFlow<ModelState<LeftoverIDEDirectoriesViewModel>>
    /**
     * A nullable flow cannot carry an error status, and null alone does not distinguish loading
     * from absent.
     */
    fun getSettingsViewModel(publishCoroutineScope: CoroutineScope): StateFlow<SettingsViewModel?>
    fun getSelfUpdateViewModel(publishCoroutineScope: CoroutineScope): StateFlow<SelfUpdateViewModel?>
    fun getWhatsNewInAvailableToolViewModel(distributionId: DistributionId, toolName: String, publishCoroutineScope: CoroutineScope): StateFlow<ModelState<WhatsNewInAvailableToolViewModel>>

    /**
     * `out` lets Loading and Error, typed Nothing, serve as any ModelState<T>.
     */
    sealed interface ModelState<out T> {
        // Loading is a single data object, so every Loading is equal, and a StateFlow skips
        // emitting Loading again while it already holds Loading.
        data object Loading : ModelState<Nothing>
        // Equality compares state, so setting an equal Success on a StateFlow triggers no new
        // emission.
        data class Success<T>(val state: T) : ModelState<T>
        // Carries only a status string, not an exception.
        data class Error(val status: String) : ModelState<Nothing>

        /**
         * An empty companion allows extension functions on ModelState.Companion.
         */
        companion object
    }
}
