/*
 * Forwards a Point to the holder's position event stream, packing its a() and b() values into an
 * IntPair.
 */
package com.jetbrains.toolbox.interop.handlers

import com.jetbrains.toolbox.IntPair
import org.freedesktop.Point

class PositionSyncCoroutine(private val holder: NativeProcessHolder, private val point: Point) {
    suspend operator fun invoke() {
        holder.source.positionEvents().emit(IntPair(point.a(), point.b()))
    }
}
