/*
 * Lays out content in a Column that shares one TraversalContext through LocalTraversalContext, and
 * binds Home, End, Page Up, Page Down and the up and down arrows to that context's movement calls.
 * Each key handler switches input to keyboard mode before moving. The context is rebuilt only when
 * pageSize changes.
 */
package org.jetbrains.crystal.traversal

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.runtime.CompositionLocalProvider
import org.jetbrains.crystal.hotkeys.DisposableShortcutSubscription

/**
 * There is no default: reading this outside a TraversableColumn's provider throws
 * IllegalStateException.
 */
val LocalTraversalContext = compositionLocalOf<TraversalContext> {
    error("The traversal target is out of traversal context")
}

@Composable
fun TraversableColumn(pageSize: Int, vararg keys: Any?, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Only pageSize is a key here, so a change in keys keeps this instance but still restarts the
    // effect below.
    val context = remember(pageSize) {
        TraversalContext(pageSize)
    }

    val inputModeManager = LocalInputModeManager.current
    DisposableShortcutSubscription(inputModeManager) {
        addShortcut(Key.MoveHome, true) {
            inputModeManager.ensureKeyboardInputMode()
            context.home()
        }
        addShortcut(Key.MoveEnd, true) {
            inputModeManager.ensureKeyboardInputMode()
            context.end()
        }
        addShortcut(Key.PageUp, true) {
            inputModeManager.ensureKeyboardInputMode()
            context.pageUp()
        }
        addShortcut(Key.PageDown, true) {
            inputModeManager.ensureKeyboardInputMode()
            context.pageDown()
        }
        addShortcut(Key.DirectionUp, true) {
            inputModeManager.ensureKeyboardInputMode()
            context.up()
        }
        addShortcut(Key.DirectionDown, true) {
            inputModeManager.ensureKeyboardInputMode()
            context.down()
        }
    }

    // onDispose uses the context captured when the effect started, so after a pageSize change it
    // is the old context that receives onDisposeTraversal.
    DisposableEffect(pageSize, *keys) {
        onDispose {
            context.onDisposeTraversal()
        }
    }

    CompositionLocalProvider(LocalTraversalContext provides context) {
        Column(modifier = modifier, content = content)
    }
}

/**
 * The mode is requested only when it differs, so repeated key presses skip redundant requests.
 */
fun InputModeManager.ensureKeyboardInputMode() {
    if (inputMode != InputMode.Keyboard) {
        requestInputMode(InputMode.Keyboard)
    }
}
