/*
 * Runs a suspend block in a GlobalScope coroutine launched with BF.a(), without waiting.
 */
package com.jetbrains.toolbox

import c.a.BF
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal object CoroutineLauncher {
    fun launch(block: suspend () -> Unit) {
        GlobalScope.launch(BF.a()) {
            block()
        }
    }
}
