/*
 * Presents a Compose dialog as a WindowDescriptor. Visibility and focus come from the shared
 * entity, position, size and AWT window come from the dialog's state and scope, and closing is
 * handed to a callback.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.DialogState
import androidx.compose.ui.window.DialogWindowScope
import androidx.compose.ui.window.WindowPosition

import fleet.kernel.Transactor

import java.awt.Window

import org.jetbrains.crystal.WindowDescriptor

internal class DialogDescriptorImpl(
    private val entity: WindowEntity,
    private val state: DialogState,
    private val scope: DialogWindowScope,
    private val transactor: Transactor,
    private val closeCallback: () -> Unit,
) : WindowDescriptor {

    /**
     * Reads come straight from the entity. Writes are sent through transactor.changeAsync and
     * never change the entity directly.
     */
    override var isVisible: Boolean
        get() = entity.isVisible
        set(value) {
            transactor.changeAsync { entity.setVisible(value) }
        }

    /**
     * Position and size are read live from DialogState on each access and are not cached.
     */
    override val position: WindowPosition
        get() = state.position

    override val size: DpSize
        get() = state.size

    override val isFocused: Boolean
        get() = entity.isFocused

    override val window: Window
        get() = scope.window

    override fun close() {
        closeCallback()
    }
}
