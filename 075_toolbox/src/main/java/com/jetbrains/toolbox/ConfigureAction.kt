/*
 * Callback over plugin hooks that reports a finished load by passing the load task's target, then
 * its page source, to onUpdate.
 */
package com.jetbrains.toolbox

import org.jetbrains.annotations.NotNull

internal class ConfigureAction(val loadTask: LoadTask) : Function1<AbstractPluginHooks, Unit> {

    override fun invoke(hooks: AbstractPluginHooks) {
        configure(hooks)
    }

    fun configure(@NotNull hooks: AbstractPluginHooks) {
        hooks.onUpdate(loadTask.target, loadTask.pageSource)
    }
}
