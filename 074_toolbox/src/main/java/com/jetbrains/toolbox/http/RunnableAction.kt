/*
 * Adapts a Runnable into a Kotlin function that returns no value.
 */
package com.jetbrains.toolbox.http

internal class RunnableAction(private val r: Runnable) : () -> Unit {
    override fun invoke() {
        this.r.run()
    }
}
