/*
 * Wraps a Checks value as a ResponseWriter callback that hands it to onInstall.
 */
package com.jetbrains.toolbox

class ShowAction(val checks: Checks): (ResponseWriter)->Unit {
    override fun invoke(p1: ResponseWriter) {
        applyTo(p1)
    }

    fun applyTo(f: ResponseWriter) {
        f.onInstall(checks)
    }
}
