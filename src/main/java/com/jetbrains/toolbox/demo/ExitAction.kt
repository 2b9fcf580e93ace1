/*
 * A no-argument action that ends the process with exit status zero.
 */
package com.jetbrains.toolbox.demo

import kotlin.system.exitProcess

internal object ExitAction : () -> Unit {
    override fun invoke() {
        exitProcess(0)
    }
}
