/*
 * Cancels the wrapped connection whenever invoked; the Unit argument is ignored.
 */
package com.jetbrains.toolbox

internal class ReleaseCallback(private val handle: Connection) : (Unit) -> Unit {
    override fun invoke(ignored: Unit) {
        handle.cancel()
    }
}
