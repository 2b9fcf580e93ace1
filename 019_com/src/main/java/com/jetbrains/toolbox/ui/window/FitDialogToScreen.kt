package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.window.DialogState

/**
 *  Fits the dialog's position and size to the screen and applies the resulting rectangle to the state.
 */
internal fun DialogState.fitDialogToScreen() {
    // Position and size are fitted together, then written back to this state.
    val resultRect = WindowRect(position, size).fitToScreen()
    updateRect(this, resultRect)
}
