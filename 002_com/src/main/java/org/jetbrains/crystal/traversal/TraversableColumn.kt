/*
 * Wraps content in a Column that owns one TraversalContext and exposes it to descendants through
 * LocalTraversalContext. Home, End, Page Up/Down and the arrow keys are subscribed as shortcuts,
 * and each handler calls ensureKeyboardInputMode before asking the context to move focus. When
 * pageSize or any of the keys changes, or the column leaves composition, the context is
 * invalidated.
 */
package org.jetbrains.crystal.traversal

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.LocalInputModeManager
import org.jetbrains.crystal.DisposableShortcutSubscription
import org.jetbrains.crystal.traversal.ensureKeyboardInputMode

/**
 * Has no usable default, so reading it outside a TraversableColumn throws.
 */
val LocalTraversalContext = compositionLocalOf<TraversalContext> {
    error("The traversal target is out of traversal context")
}

@Composable
fun TraversableColumn(
    pageSize: Int,
    vararg keys: Any?,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Keyed only on pageSize, so a change in keys keeps the same context and its registered
    // targets.
    val context = remember(pageSize) {
        TraversalContext(pageSize)
    }
    val inputModeManager = LocalInputModeManager.current
    DisposableShortcutSubscription(inputModeManager) {
        addShortcut(Key.MoveHome, true) {
            ensureKeyboardInputMode(inputModeManager)
            context.home()
        }
        addShortcut(Key.MoveEnd, true) {
            ensureKeyboardInputMode(inputModeManager)
            context.end()
        }
        addShortcut(Key.PageUp, true) {
            ensureKeyboardInputMode(inputModeManager)
            context.pageUp()
        }
        addShortcut(Key.PageDown, true) {
            ensureKeyboardInputMode(inputModeManager)
            context.pageDown()
        }
        addShortcut(Key.DirectionUp, true) {
            ensureKeyboardInputMode(inputModeManager)
            context.up()
        }
        addShortcut(Key.DirectionDown, true) {
            ensureKeyboardInputMode(inputModeManager)
            context.down()
        }
    }
    // The effect restarts whenever pageSize or any key changes, and its onDispose bumps the
    // version of the context it captured before that restart.
    DisposableEffect(pageSize, *keys) {
        onDispose {
            context.invalidate()
        }
    }
    CompositionLocalProvider(LocalTraversalContext provides context) {
        Column(modifier) {
            content()
        }
    }
}
