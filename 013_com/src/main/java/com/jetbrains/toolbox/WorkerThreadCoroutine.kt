/*
 * Runs the worker once per call; any throwable it raises is caught here and not rethrown.
 */
package com.jetbrains.toolbox

import Zc.Zb.ZQ
import org.tinylog.Za.ZVk

internal class WorkerThreadCoroutine(private val scope: ZQ, private val worker: () -> Unit) {

    fun invokeSuspend() {
        try {
            worker()
        } catch (t: Throwable) {
            // The throwable is passed on with an empty message.
            ZVk.Zd.Za(t, "")
        }
    }
}
