/*
 * Draws body1 text in the ambient content color, dimming it to the disabled content alpha when
 * enabled is false. The String overload wraps its text in an AnnotatedString and forwards it with
 * no inline content.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString

@Composable
fun Label(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) = Label(AnnotatedString(text), modifier, enabled)

/**
 * Disabled text keeps the ambient color and only replaces its alpha, so it dims whatever color an
 * enclosing provider set.
 */
@Composable
fun Label(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    inlineContent: Map<String, InlineTextContent> = mapOf(),
) = Text(
    text = text,
    modifier = modifier,
    color = if (enabled) LocalContentColor.current else LocalContentColor.current.copy(alpha = ContentAlpha.disabled),
    style = MaterialTheme.typography.body1,
    inlineContent = inlineContent,
)
