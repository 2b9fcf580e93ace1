package com.jetbrains.toolbox

/**
 * Passes the item's current value to the hooks.
 */
internal class ItemPropertyApplier(
    private val item: UpdateState,
) : Function1<AbstractPluginHooks, kotlin.Unit> {
    override fun invoke(hooks: AbstractPluginHooks) {
        hooks.onCancel(item.current)
    }
}
