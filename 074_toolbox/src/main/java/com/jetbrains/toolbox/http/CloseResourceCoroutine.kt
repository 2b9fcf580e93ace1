/*
 * Wraps a Closeable as a suspend function that closes it on each invocation.
 */
package com.jetbrains.toolbox.http

class CloseResourceCoroutine: suspend () -> Unit {
    private val closeable: java.io.Closeable

    constructor(closeable: java.io.Closeable) {
        this.closeable = closeable;
    }

    override suspend operator fun invoke() {
       this.closeable.close()
    }

}
