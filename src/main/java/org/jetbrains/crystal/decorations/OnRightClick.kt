/*
 * Adds a click handler that fires only for the secondary mouse button and stays inactive while
 * enabled is false.
 */
package org.jetbrains.crystal.decorations

import androidx.compose.foundation.PointerMatcher
import androidx.compose.foundation.onClick
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerButton

/**
 * Primary-button clicks and non-mouse pointers do not match the mouse matcher, so they never run
 * onClick.
 */
@Composable
fun Modifier.onRightClick(
    enabled: Boolean = true,
    onClick: () -> Unit
) = this
    .onClick(
        enabled = enabled,
        matcher = PointerMatcher.mouse(PointerButton.Secondary),
        onClick = onClick
    )
