/*
 * Declares a read-only contract for the catalogue of available tools, split into Tools for
 * product-level facts and Builds for concrete builds. Methods come in two kinds: suspend load and
 * check calls that each return one result, and non-suspending observe calls that return a
 * StateFlow, which always holds a current value and emits later changes. Many lookups are keyed by
 * a toolId string, while a few take a product code, channel id, build id or URI instead.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.feed.ApplicationQuality
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.IntelliJProductCode
import com.jetbrains.toolbox.feed.SupersededApplication
import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.AvailableVersion
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import kotlinx.coroutines.flow.StateFlow
import java.net.URI

interface AvailableToolsFacade {
    val tools: Tools
    val builds: Builds

    interface Builds {
        suspend fun loadStableToolBuild(toolId: String): ToolBuild?
        suspend fun loadLatestToolBuild(toolId: String, channelId: String): ToolBuild?
        suspend fun loadCompatibleToolBuild(toolId: String): ToolBuild?
        fun observeStableToolBuild(toolId: String): StateFlow<ToolBuild>
        /**
         * Each filter defaults to null, so callers may pass any subset of them by name.
         */
        suspend fun loadToolBuilds(
            toolId: String? = null,
            channelId: String? = null,
            buildId: String? = null
        ): Collection<ToolBuild>
    }

    interface Tools {
        suspend fun loadAvailableTool(productCode: String): AvailableTool?
        suspend fun loadAvailableTools(): Collection<AvailableTool>
        /**
         * These three observe methods expose separate shapes: a plain list, the AvailableTools
         * model, and a map keyed by ApplicationType.
         */
        fun observeAvailableToolList(): StateFlow<List<AvailableTool>>
        fun observeAvailableTools(): StateFlow<AvailableTools>
        fun observeAvailableToolsWithVersions(): StateFlow<Map<ApplicationType, ToolWithVersions>>

        suspend fun loadToolAvailableVersions(toolId: String): List<AvailableVersion>
        suspend fun loadToolName(toolId: String): String
        suspend fun loadApplicationType(toolId: String): ApplicationType
        /**
         * The singular loadApplicationType returns one type, while this returns a set for the same
         * toolId.
         */
        suspend fun loadApplicationTypes(toolId: String): Set<ApplicationType>
        suspend fun loadToolProductCode(toolId: String): IntelliJProductCode
        fun observeToolAvailability(toolId: String): StateFlow<Boolean>
        suspend fun loadSupersedenceChain(toolId: String): Set<ApplicationType>
        fun observeSupersedence(): StateFlow<Map<ApplicationType, List<SupersededApplication>>>
        fun observerRemoteDevStatus(): StateFlow<Map<ApplicationType, Boolean>>
        fun observeNonCommercialStatus(): StateFlow<Collection<ApplicationType>>
        fun observeApplicationQualities(): StateFlow<Map<ApplicationType, List<ApplicationQuality>>>
        /**
         * This overload narrows the all-types map above to the qualities of one toolId.
         */
        fun observeApplicationQualities(toolId: String): StateFlow<List<ApplicationQuality>>
        suspend fun checkHasInstallableVersions(toolId: String): Boolean
        suspend fun checkIsIntellijBased(toolId: String): Boolean
        /**
         * Looks up by an activation URI rather than a toolId.
         */
        suspend fun checkToolWithActivationHostExists(uri: URI): Boolean
    }
}
