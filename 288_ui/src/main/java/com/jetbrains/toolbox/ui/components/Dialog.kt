/*
 * Wraps the crystal library's Dialog and passes its arguments through, with two differences: every
 * dialog gets a 1 dp border drawn in the dialog's own shape, and footerContent is passed on as the
 * library's footer parameter. Colors default to DialogColors, so callers only give the button
 * label, its action and the body.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.border
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.DialogShape
import org.jetbrains.crystal.EventGenerator

/**
 * Dismiss and middle labels default to null, but their callbacks default to empty lambdas rather
 * than null.
 */
@Composable
fun Dialog(
    primaryButton: String,
    onPrimaryAction: (EventGenerator) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    danger: Boolean = false,
    backgroundColor: Color = DialogColors.background,
    contentColor: Color = DialogColors.content,
    skrimColor: Color = DialogColors.skrim,
    borderColor: Color = DialogColors.border,
    dismissButton: String? = null,
    onDismissAction: ((EventGenerator) -> Unit)? = {},
    middleButton: String? = null,
    onMiddleAction: ((EventGenerator) -> Unit)? = {},
    titleContent: (@Composable () -> Unit)? = null,
    footerContent: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // The border modifier comes first in the chain, and the caller's modifier is appended after it
    // with then.
    org.jetbrains.crystal.Dialog(
        primaryButton = primaryButton,
        onPrimaryAction = onPrimaryAction,
        modifier = Modifier.border(1.dp, borderColor, DialogShape()).then(modifier),
        enabled = enabled,
        danger = danger,
        backgroundColor = backgroundColor,
        contentColor = contentColor,
        skrimColor = skrimColor,
        middleButton = middleButton,
        onMiddleAction = onMiddleAction,
        dismissButton = dismissButton,
        onDismissAction = onDismissAction,
        titleContent = titleContent,
        footer = footerContent,
        content = content,
    )
}
