/*
 * Wraps the theme Button in a fixed-width onboarding action button. It uses the body1 text style
 * and passes the click handler, primary flag and content straight through.
 */
package com.jetbrains.toolbox.ui.widget.components

import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import org.jetbrains.crystal.Button

/**
 * Shared width for every WidgetOnboardingActionButton, appended to the caller's modifier below.
 */
private val WidgetOnboardingActionButtonWidth: Dp = 222.dp

@Composable
fun WidgetOnboardingActionButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    content: @Composable () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = modifier.width(WidgetOnboardingActionButtonWidth),
        primary = primary,
        contentStyle = MaterialTheme.typography.body1,
        content = content
    )
}
