/*
 * Frame-window counterpart of the dialog wrapper: it passes the window state directly when
 * building the descriptor and exposes that descriptor to the content through a composition local.
 * When the window entity no longer exists, it hides the window instead.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowScope
import androidx.compose.ui.window.WindowState

import com.jetbrains.rhizomedb.exists

import fleet.kernel.Transactor

import org.jetbrains.crystal.LocalWindowDescriptor as localWindowDescriptor

internal class ContainerFrameWindowContent(
    private val windowEntity: WindowEntity,
    private val state: WindowState,
    private val transactor: Transactor,
    private val closeCallback: () -> Unit,
    private val content: @Composable (WindowScope, WindowEntity, WindowState) -> Unit,
) {
    @Composable
    operator fun invoke(frameWindowScope: FrameWindowScope) {
        // A missing entity hides the frame and skips composing the content.
        if (!windowEntity.exists()) {
            frameWindowScope.window.isVisible = false
            return
        }
        // Without keys, this descriptor survives recompositions unchanged.
        val rectInfo = remember {
            createWindowDescriptor(windowEntity, state, frameWindowScope, transactor, closeCallback)
        }
        CompositionLocalProvider(
            localWindowDescriptor provides rectInfo
        ) {
            content(frameWindowScope, windowEntity, state)
        }
    }
}
