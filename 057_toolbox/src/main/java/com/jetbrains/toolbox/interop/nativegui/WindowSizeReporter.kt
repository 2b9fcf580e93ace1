/*
 * Emits a SelfInfo built from a Point, with x as the width and y as the height, on the activate
 * signal of the given listener's owner, suspending until the emit returns.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.SelfInfo
import org.freedesktop.Point

private class WindowSizeReporter(
    private val activateListener: ActivateListener,
    private val point: Point
) {
    suspend fun reportWindowSize() {
        activateListener.owner.activateSignal()
            .emit(
                SelfInfo(
                    width = point.x,
                    height = point.y
                )
            )
    }
}
