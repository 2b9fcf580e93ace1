/*
 * Turns a status-notifier activation at a point into PointerMoveCoroutine, blocking the callback
 * thread through runBlocking until that coroutine finishes.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.EventBus
import kotlinx.coroutines.runBlocking
import org.freedesktop.Point
import org.freedesktop.StatusNotifierListener

internal class ActivateListener(internal val eventBus: EventBus) : StatusNotifierListener {
    override fun onActivate(point: Point) {
        runBlocking(block = PointerMoveCoroutine(this, point))
    }
}
