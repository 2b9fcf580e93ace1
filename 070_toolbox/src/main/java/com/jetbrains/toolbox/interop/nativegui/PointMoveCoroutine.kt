package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.ProductInfo
import kotlinx.coroutines.CoroutineScope
import org.freedesktop.Point

// Sends the coordinates of the given point to the owner's service.
internal class PointMoveCoroutine(private val owner: TrayListenerA, private val point: Point) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        owner.service.pointerMoves().emit(ProductInfo(point.a(), point.b()))
    }
}
