/*
 * Wraps one hook call: invoking it calls onUpdate with the stored installation and
 * updateState.current.
 */
package com.jetbrains.toolbox

internal class ApplyAction(private val repo : Installation, private val updateState : UpdateState) : Function1<AbstractPluginHooks, Unit> {
    override fun invoke(f : AbstractPluginHooks) {
        f.onUpdate(repo, updateState.current)
    }
}
