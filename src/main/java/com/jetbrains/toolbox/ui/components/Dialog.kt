/*
 * Wraps the Crystal dialog so that every parameter passes through unchanged except the modifier,
 * which always gets a 1 dp border in the dialog's own shape ahead of the caller's modifier.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.border
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.DialogShape
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.Dialog as CrystalDialog

/**
 * Colours default to the DialogColors values. The dismiss and middle actions default to empty
 * lambdas rather than null, while their labels default to null.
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
    content: @Composable () -> Unit
) {
    // The border comes first in the chain, so it wraps whatever the caller's modifier does: caller
    // padding, for example, ends up inside the border line.
    CrystalDialog(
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
        footerContent = footerContent,
        content = content
    )
}
