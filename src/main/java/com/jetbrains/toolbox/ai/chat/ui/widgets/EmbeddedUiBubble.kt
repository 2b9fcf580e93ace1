/*
 * Renders the given composable content as is, adding no wrapper, layout or styling.
 */
package com.jetbrains.toolbox.ai.chat.ui.widgets

import androidx.compose.runtime.Composable

@Composable
fun EmbeddedUiBubble(
    content: @Composable () -> Unit,
) = content()
