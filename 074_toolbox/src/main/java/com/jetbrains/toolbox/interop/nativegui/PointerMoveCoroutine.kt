package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.ClientInfo
import org.freedesktop.Point

/**
 * Wraps the point's two values in a ClientInfo and dispatches it on the owner's stateEvents.
 */
internal suspend fun ActivateListener.`pointerMoveCoroutine`(point: Point): Unit {

    owner.stateEvents.dispatch(ClientInfo(point.a(), point.b()))
    return Unit
}
