package com.jetbrains.app.desktop.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpSize

/**
 * What the content of a modal dialog can do with its dialog.
 */
interface ModalDialogScope {
    fun close()
}

/**
 * A modal popup of a window: shown at [position] (relative to the window; unspecified means the
 * window's origin) with [size]. [onOpened] and [onClosed] run when it is shown and when it goes
 * away.
 */
class ModalDialogInfo(
    val size: DpSize,
    val position: DpOffset = DpOffset.Unspecified,
    val closeOnClickOutside: Boolean = true,
    val onOpened: () -> Unit = {},
    val onClosed: () -> Unit = {},
    val content: @Composable ModalDialogScope.() -> Unit,
)

/**
 * The modal popups open over one window. [dialogs] is snapshot state, so the window shows each
 * popup in it and recomposes when the list changes.
 */
class ComposeModalDialogManager {
    val dialogs: SnapshotStateList<ModalDialogInfo> = mutableStateListOf()

    fun closePopup(dialog: ModalDialogInfo) {
        dialogs.remove(dialog)
    }
}

/**
 * The popup manager of the enclosing window; reading it outside a window throws.
 */
val LocalModalDialogManager: ProvidableCompositionLocal<ComposeModalDialogManager> = staticCompositionLocalOf {
    error("No ComposeModalDialogManager provided")
}
