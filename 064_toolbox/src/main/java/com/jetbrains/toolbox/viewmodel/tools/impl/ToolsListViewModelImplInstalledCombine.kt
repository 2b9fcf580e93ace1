/*
 * Builds the installed-tools display state by combining a flag read from settings, an
 * advanced-mode flag and the environment list into one Tools value.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.viewmodel.tools.DisplayedInstalledTools
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

fun MutableStateFlow<SelfSettings>.toTools(
    advanced: StateFlow<Boolean>,
    environments: StateFlow<List<EnvironmentDescriptor>?>,
): Flow<DisplayedInstalledTools.Tools> {
    // Emits once every source has a value and again on each change; a null list gives true,
    // otherwise either flag gives true, e.g. empty list with both flags false gives false.
    return combine(
        map { it.advanced.showInstalledBuild },
        advanced,
        environments
    ) { showInstalledBuild: Boolean, isAdvanced: Boolean, environmentList: List<EnvironmentDescriptor>? ->
        DisplayedInstalledTools.Tools((environmentList == null) or (showInstalledBuild or isAdvanced))
    }
}
