/*
 * Passes the given block, wrapped in a LaunchedBlock with a null second argument, to a single call
 * on Cu.a with fixed arguments.
 */
package com.jetbrains.toolbox

import b.a.C7
import b.a.Cu
import b.a.Df
import kotlin.jvm.a.vp
import kotlin.si

object Launcher {
    fun launch(block: vp<si>) {
        Cu.a(Df.a, C7.a(), null, LaunchedBlock(block, null), 2, null)
    }
}
