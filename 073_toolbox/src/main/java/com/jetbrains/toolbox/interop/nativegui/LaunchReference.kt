/*
 * Adapts a CoroutineLauncher into a plain function that launches each given suspend block.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.CoroutineLauncher

private class LaunchReference(private val launcher: CoroutineLauncher) : (suspend () -> Unit) -> Unit {
    override fun invoke(block: suspend () -> Unit) {
        launcher.launch(block)
    }
}
