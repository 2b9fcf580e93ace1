/*
 * Implements the descriptor manager by delegating to a provider's descriptor flow, caching nothing
 * of its own.
 */
package com.jetbrains.toolbox.environment

import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor
import kotlinx.coroutines.flow.StateFlow

class EnvironmentDescriptorManagerImpl(
    private val environmentDescriptorProvider: EnvironmentDescriptorProvider
) : EnvironmentDescriptorManager {
    override val environmentDescriptor: StateFlow<EnvironmentDescriptor>
        get() = environmentDescriptorProvider.descriptor

    override suspend fun <R> withEnvironmentDescriptor(block: (EnvironmentDescriptor) -> R): R {
        // The block sees the flow's value at call time and runs without suspending, so later
        // updates never reach it.
        return block(environmentDescriptorProvider.descriptor.value)
    }
}
