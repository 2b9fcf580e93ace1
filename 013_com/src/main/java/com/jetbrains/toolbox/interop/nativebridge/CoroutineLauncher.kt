/*
 * Wraps this launcher, together with its channel and scope, in a new NativeGuiRunBlocking and
 * passes it to ZDk.Za.
 */
package com.jetbrains.toolbox.interop.nativebridge

import Zb.Zy3
import Zc.Zb.ZDk
import Zc.Zb.Zd.ZFx

internal class CoroutineLauncher(
    val channel: ZFx,
    val scope: Zy3,
) : () -> Unit {
    override fun invoke() {
        launch()
    }

    fun launch() {
        ZDk.Za(null, NativeGuiRunBlocking(this, null), 1, null)
    }
}
