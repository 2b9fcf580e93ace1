package com.jetbrains.toolbox

import c.a.Cv
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

public object CoroutineLauncher {
    /**
     * Starts the given block in the global scope without waiting for it.
     */
    public fun launch(block: suspend () -> Unit) {
        GlobalScope.launch(Cv.a()) { block() }
    }
}
