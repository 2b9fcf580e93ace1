/*
 * Pushes a stored update state to plugin hooks: when invoked with an AbstractPluginHooks, it hands
 * the held AppItem and the state's current value to onUpdate.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class ItemAttachAction(
    private val descriptor: AppItem,
    private val state: UpdateState,
) : Lambda<Unit>(1), (AbstractPluginHooks) -> Unit {
    override fun invoke(pluginHooks: AbstractPluginHooks) {
        applyTo(pluginHooks)
    }

    private fun applyTo(pluginHooks: AbstractPluginHooks) {
        pluginHooks.onUpdate(descriptor, state.current)
    }
}
