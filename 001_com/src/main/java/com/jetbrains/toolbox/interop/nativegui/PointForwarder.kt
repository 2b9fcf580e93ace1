/*
 * Copies the point's a() and b() into an IntPair and dispatches it on the host registry's point
 * signal.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.IntPair
import org.freedesktop.Point

internal class PointForwarder(

    private val host: ProcessHost,
    private val point: Point

) {
    suspend fun forward() {
        host.registry.pointSignal.dispatch(IntPair(point.a(), point.b()))
    }
}
