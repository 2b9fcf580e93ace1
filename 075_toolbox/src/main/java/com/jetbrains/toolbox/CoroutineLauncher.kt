/*
 * Wraps the callback in a WorkerRunner and passes it, with fixed arguments, to Cu.a.
 */
package com.jetbrains.toolbox

import b.a.C7
import b.a.Cu
import b.a.Df

object CoroutineLauncher {

    fun launch(callback: () -> Unit) {
        Cu.a(Df.a, C7.a(), null, WorkerRunner(callback, null), 2, null)
    }
}
