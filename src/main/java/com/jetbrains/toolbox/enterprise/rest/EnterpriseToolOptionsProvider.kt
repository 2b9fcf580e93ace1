package com.jetbrains.toolbox.enterprise.rest

import kotlin.reflect.KClass

/**
 * Asks the IDE Services server for the settings of tools.
 */
interface EnterpriseToolOptionsProvider {
    /**
     * The options of each of [tools]; null when they could not be had.
     */
    suspend fun getToolOptions(tools: List<AppTypeAndBuild>): ToolOptions?

    /**
     * The service of type [type] the server offers, if any.
     */
    fun <T : ServiceV2> getService(type: KClass<T>): T?
}

// Prefers options registered for the exact IDE mode; the mode-less entry is only a fallback for local mode.
internal fun Map<AppTypeAndBuild, ToolV2>.getToolOptionsByAppTypeAndBuildIdeModeAware(
    appTypeAndBuild: AppTypeAndBuild,
    ideMode: EnterpriseIdeMode,
) =
    get(appTypeAndBuild.copy(ideMode = ideMode))
        ?: get(appTypeAndBuild).takeIf { ideMode == EnterpriseIdeMode.Local }
        ?: ToolV2(appTypeAndBuild.toolId, appTypeAndBuild.build)
