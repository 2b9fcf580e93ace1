package com.jetbrains.toolbox

import c.a.BR
import c.a.CH
import c.a.Cx

object CoroutineLauncher {
    fun launch(block: suspend () -> Unit) {
        // Fire-and-forget launch; the trailing arguments keep the default start mode.
        BR.a(CH.a, Cx.a(), null, SafeLaunchBlock(block, null), 2, null);
    }
}
