/*
 * Plugin-hook callback that passes its stored AppItem to the hooks' onStop.
 */
package com.jetbrains.toolbox

import org.jetbrains.annotations.NotNull

internal class ItemAction(val item: AppItem) : Function1<AbstractPluginHooks, Unit> {

    override fun invoke(hooks: AbstractPluginHooks) {
        addItem(hooks)
    }

    fun addItem(@NotNull hooks: AbstractPluginHooks) {
        hooks.onStop(item)
    }
}
