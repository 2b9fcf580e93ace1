/*
 * Wraps a position's two coordinates in SelfInfo and sends them on the listener owner's cursor
 * channel.
 */
package com.jetbrains.toolbox.interop.nativegui

import c.a.Bv
import com.jetbrains.toolbox.SelfInfo
import org.freedesktop.Point

suspend fun updateCursorPosition(scope: Bv, listener: TrayActivateListener, position: Point) {
    listener.owner.cursorChannel()
        .send(SelfInfo(position.a(), position.b()))
}
