/*
 * Wraps the held task so that invoking this no-argument action calls b on it.
 */
package com.jetbrains.toolbox.http

import d.KT

internal class InvokeTaskAction(private val task: KT) : () -> Unit {
    override fun invoke() {
        task.b()
    }
}
