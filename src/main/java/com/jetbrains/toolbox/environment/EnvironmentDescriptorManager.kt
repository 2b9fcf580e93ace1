/*
 * Gives access to the current environment descriptor as an observable state flow or through a
 * suspending block.
 */
package com.jetbrains.toolbox.environment

import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor
import kotlinx.coroutines.flow.StateFlow

interface EnvironmentDescriptorManager {
    val environmentDescriptor: StateFlow<EnvironmentDescriptor>

    suspend fun <R> withEnvironmentDescriptor(block: (EnvironmentDescriptor) -> R): R
}
