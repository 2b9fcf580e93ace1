/*
 * Factories that give back the internal descriptor classes as WindowDescriptor. One wraps a frame
 * window's state and scope, the other a dialog's, and both share the entity, transactor and close
 * callback.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.window.DialogState
import androidx.compose.ui.window.DialogWindowScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState

import fleet.kernel.Transactor

import org.jetbrains.crystal.WindowDescriptor

fun createWindowDescriptor(
    entity: WindowEntity,
    state: WindowState,
    scope: FrameWindowScope,
    transactor: Transactor,
    closeCallback: () -> Unit
): WindowDescriptor = WindowDescriptorImpl(
    entity = entity,
    state = state,
    scope = scope,
    transactor = transactor,
    closeCallback = closeCallback,
)

/**
 * The dialog descriptor's close does nothing but call closeCallback, and its visibility writes go
 * through transactor.
 */
fun createDialogDescriptor(
    entity: WindowEntity,
    state: DialogState,
    scope: DialogWindowScope,
    transactor: Transactor,
    closeCallback: () -> Unit
): WindowDescriptor = DialogDescriptorImpl(
    entity = entity,
    state = state,
    scope = scope,
    transactor = transactor,
    closeCallback = closeCallback,
)
