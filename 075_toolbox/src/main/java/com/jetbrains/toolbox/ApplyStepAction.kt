/*
 * Wraps one hook call: invoking it passes both stored installations to onUpdate, first one then
 * second.
 */
package com.jetbrains.toolbox

internal class ApplyStepAction(private val first: Installation, private val second : Installation) : Function1<AbstractPluginHooks, Unit> {
    override fun invoke(f: AbstractPluginHooks) {
        f.onUpdate(first, second)
    }
}
