package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.WindowState
import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.rhizome.ui.DatabaseEffect
import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.launchOnEach

// Applies pending state requests aimed at this window and removes them once handled.
@Composable
internal fun WindowStateRequestWorker(windowId: WindowId, windowState: WindowState) {
    DatabaseEffect(windowId) {
        each(WindowStateRequestEntity)
            .filter { entity: WindowStateRequestEntity ->
                entity.targetWindow.id == windowId
            }.launchOnEach { request ->
                change {
                    // Attributes are copied into locals before the request is deleted below, so
                    // the effect does not read a deleted entity.
                    val newPosition = request.position
                    val newSize = request.size
                    val newPlacement = request.placement
                    val newIsMinimized = request.isMinimized
                    effect {
                        // A null field leaves that part of the window state as it is.
                        newPosition?.let { windowState.position = it }
                        newSize?.let { windowState.size = it }
                        newPlacement?.let { windowState.placement = it }
                        newIsMinimized?.let { windowState.isMinimized = it }
                    }
                    // Deleting in the same change means each request is applied only once.
                    delete(request)
                }
            }
    }
}
