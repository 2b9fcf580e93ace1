/*
 * Collects the blocks passed to launch in a shared list, under that list's lock, instead of
 * starting them, and delegates every Dv member to context.
 */
package com.jetbrains.toolbox.http

import c.a.Dv

internal class ListenerScope(
    private val context: Dv,
    private val callbacks: MutableList<suspend () -> Unit>
) : CoroutineScopeWrapper, Dv by context {
    override fun launch(block: suspend () -> Unit) {
        synchronized(callbacks) {
            callbacks.add(block)
        }
    }
}
