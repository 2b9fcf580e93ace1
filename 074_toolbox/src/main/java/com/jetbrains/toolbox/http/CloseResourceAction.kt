/*
 * Wraps a Closeable as a no-argument action that closes it on each invoke.
 */
package com.jetbrains.toolbox.http

import java.io.Closeable

internal class CloseResourceAction(private val resource: Closeable) : () -> Unit {
    override fun invoke() {
        resource.close()
    }
}
