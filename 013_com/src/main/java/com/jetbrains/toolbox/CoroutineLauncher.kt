/*
 * Wraps a task in WorkerThreadCoroutine and passes it to ZDk.Za; CancelTimerTask uses this.
 */
package com.jetbrains.toolbox

import Zc.Zb.ZDk
import Zc.Zb.ZN0
import Zc.Zb.Ze_

object CoroutineLauncher {
    fun launch(task: () -> Unit) {
        ZDk.Za(
            ZN0.Za,
            Ze_.Zb(),
            null,
            WorkerThreadCoroutine(task, null),
            2,
            null
        )
    }
}
