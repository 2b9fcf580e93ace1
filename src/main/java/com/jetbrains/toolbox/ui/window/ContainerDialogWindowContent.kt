/*
 * Wraps dialog content so that, while the window entity exists, the descriptor built from it is
 * provided through a composition local to the supplied content. Once the entity is gone, the
 * dialog window is hidden and nothing is composed.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.window.DialogWindowScope
import androidx.compose.ui.window.WindowScope
import androidx.compose.ui.window.WindowState

import com.jetbrains.rhizomedb.exists

import fleet.kernel.Transactor

import org.jetbrains.crystal.LocalWindowDescriptor as localWindowDescriptor

internal class ContainerDialogWindowContent(
    private val windowEntity: WindowEntity,
    private val state: WindowState,
    private val transactor: Transactor,
    private val closeCallback: () -> Unit,
    private val content: @Composable (WindowScope, WindowEntity, WindowState) -> Unit,
) {
    @Composable
    operator fun invoke(dialogWindowScope: DialogWindowScope) {
        // When the entity no longer exists, the window is hidden and composition stops early.
        if (!windowEntity.exists()) {
            dialogWindowScope.window.isVisible = false
            return
        }

        // Keyless remember builds the descriptor once and reuses it on every recomposition.
        val rectInfo = remember {
            createDialogDescriptor(
                windowEntity, state.asDialogState(),
                dialogWindowScope,
                transactor,
                closeCallback
            )
        }
        CompositionLocalProvider(
            localWindowDescriptor provides rectInfo
        ) {
            content(dialogWindowScope, windowEntity, state)
        }
    }
}
