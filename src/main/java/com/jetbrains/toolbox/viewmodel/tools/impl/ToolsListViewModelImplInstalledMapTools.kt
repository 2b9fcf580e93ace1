/*
 * Maps each environment to whether uninstallation is allowed, giving null when the environment or
 * its tools are null.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

fun Flow<EnvironmentDescriptor?>.toUninstall(): Flow<Boolean?> {
    return map { it?.tools?.allowUninstallation }
}
