/*
 * Declares a coroutine scope that also accepts suspend blocks to launch.
 */
package com.jetbrains.toolbox.http

import kotlinx.coroutines.CoroutineScope

private interface CoroutineLauncher : CoroutineScope {
    fun launch(block: suspend () -> Unit)
}
