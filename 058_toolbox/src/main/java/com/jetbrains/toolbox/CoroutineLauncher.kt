/*
 * Passes the block, wrapped in a WorkerRunLambda, to Cu.a along with Df and C7.a().
 */
package com.jetbrains.toolbox

import b.a.C7
import b.a.Cu
import b.a.Df

object CoroutineLauncher {
    fun launch(block: () -> Unit) {
        Cu.a(Df, C7.a(), null, WorkerRunLambda(block, null), 2, null)
    }
}
