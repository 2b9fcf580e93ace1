/*
 * Lets a Jj callback act as a (Unit) -> Unit function, so each call runs b.
 */
package com.jetbrains.toolbox

import c.Jj

internal class CallbackRunner(private val callback: Jj) : (Unit) -> Unit {
    override fun invoke(token: Unit) {
        execute(token)
    }

    private fun execute(token: Unit) {
        callback.b()
    }
}
