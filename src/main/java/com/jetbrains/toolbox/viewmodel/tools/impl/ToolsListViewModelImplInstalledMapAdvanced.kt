/*
 * Projects each settings value onto its showInstalledBuild flag as a Boolean flow.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.settings.SelfSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

fun Flow<SelfSettings>.toAdvanced(
): Flow<Boolean> {
    return map { it.advanced.showInstalledBuild }
}
