/*
 * Builds a Compose column whose content shares one TraversalContext, moved by keyboard navigation
 * keys. The context is remembered per page size, and each shortcut first switches to keyboard
 * input mode and then calls the matching move on it. The context is disposed when the page size or
 * the keys change, or when the column leaves composition. Content reads it through
 * LocalTraversalContext.
 */
package org.jetbrains.crystal.traversal

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.runtime.CompositionLocalProvider
import org.jetbrains.crystal.DisposableShortcutSubscription
import org.jetbrains.crystal.traversal.ensureKeyboardInputMode

/**
 * The default throws, so reading this local outside a TraversableColumn fails at runtime instead
 * of giving a default context.
 */
val LocalTraversalContext = compositionLocalOf<TraversalContext> {
    error("The traversal target is out of traversal context")
}

@Composable
fun TraversableColumn(pageSize: Int, vararg keys: Any?, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Keyed only on pageSize, so a new page size builds a fresh context, while a change to keys
    // alone keeps this instance.
    val context = remember(pageSize) { TraversalContext(pageSize) }
    val inputModeManager = LocalInputModeManager.current
    // Keyboard navigation keys move the traversal position and switch to keyboard input mode.
    DisposableShortcutSubscription(inputModeManager) {
        addShortcut(Key.MoveHome, withEvents = true) {
            ensureKeyboardInputMode(inputModeManager)
            context.home()
        }
        addShortcut(Key.MoveEnd, withEvents = true) {
            ensureKeyboardInputMode(inputModeManager)
            context.end()
        }
        addShortcut(Key.PageUp, withEvents = true) {
            ensureKeyboardInputMode(inputModeManager)
            context.pageUp()
        }
        addShortcut(Key.PageDown, withEvents = true) {
            ensureKeyboardInputMode(inputModeManager)
            context.pageDown()
        }
        addShortcut(Key.DirectionUp, withEvents = true) {
            ensureKeyboardInputMode(inputModeManager)
            context.up()
        }
        addShortcut(Key.DirectionDown, withEvents = true) {
            ensureKeyboardInputMode(inputModeManager)
            context.down()
        }
    }
    // Spreading keys into the effect keys makes any change to them, or to pageSize, run onDispose
    // on the current context.
    DisposableEffect(pageSize, *keys) {
        onDispose {
            context.dispose()
        }
    }
    // Every descendant of content reads this same instance through LocalTraversalContext.current.
    CompositionLocalProvider(LocalTraversalContext provides context) {
        Column(modifier = modifier) {
            content()
        }
    }
}
