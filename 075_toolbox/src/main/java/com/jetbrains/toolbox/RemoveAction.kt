/*
 * Plugin-hook callback that passes its owning RemoveHandler's item to onCancel, reading the item
 * when invoked rather than at construction.
 */
package com.jetbrains.toolbox

import org.jetbrains.annotations.NotNull

internal class RemoveAction(val outer: RemoveHandler) : Function1<AbstractPluginHooks, Unit> {

    override fun invoke(hooks: AbstractPluginHooks) {
        removeItem(hooks)
    }

    fun removeItem(@NotNull hooks: AbstractPluginHooks) {
        hooks.onCancel(outer.item)
    }
}
