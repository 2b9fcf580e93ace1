package com.jetbrains.toolbox.enterprise.rest

// Prefers options registered for the exact IDE mode; the mode-less entry is only a fallback for local mode.
internal fun Map<AppTypeAndBuild, ToolV2>.getToolOptionsByAppTypeAndBuildIdeModeAware(
    appTypeAndBuild: AppTypeAndBuild,
    ideMode: EnterpriseIdeMode,
) =
    get(appTypeAndBuild.copy(ideMode = ideMode))
        ?: get(appTypeAndBuild).takeIf { ideMode == EnterpriseIdeMode.Local }
        ?: ToolV2(appTypeAndBuild.appType, appTypeAndBuild.build)
