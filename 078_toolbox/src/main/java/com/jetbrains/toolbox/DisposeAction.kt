/*
 * Wraps a Checks value as a ResponseWriter callback; calling it passes the value to onUpdate.
 */
package com.jetbrains.toolbox

class DisposeAction(private val checks: Checks): (ResponseWriter)->Unit {
    override fun invoke(responseWriter: ResponseWriter) {
        applyTo(responseWriter)
    }

    fun applyTo(f: ResponseWriter) {
        f.onUpdate(checks)
    }
}
