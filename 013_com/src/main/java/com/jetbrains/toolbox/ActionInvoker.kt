/*
 * Adapts a no-argument action into a one-argument function that ignores the Unit passed to it.
 */
package com.jetbrains.toolbox

class ActionInvoker(private val manager: PatchManager, private val action: Function0<kotlin.Unit>): Function1<kotlin.Unit, kotlin.Unit> {
    override fun invoke(p1: kotlin.Unit) {
        run(p1)
    }

    fun run(unit: kotlin.Unit) {
        action()
    }
}
