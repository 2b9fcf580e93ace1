/*
 * Clears whichever Entry it is invoked with.
 */
package com.jetbrains.toolbox

internal object RefreshInvoker : (Entry) -> Unit {
    override fun invoke(settings: Entry) {
        settings.clear()
    }
}
