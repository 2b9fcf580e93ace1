package org.jetbrains.crystal

import androidx.compose.material.Text
import androidx.compose.runtime.Composable

/**
 * One choice of a [RadioButtonGroup]: choosing it selects [value]. [content] is drawn beside the
 * radio button, [description] under it.
 */
class RadioItem<T>(
    val value: T,
    val enabled: Boolean = true,
    val description: (@Composable () -> Unit)? = null,
    val content: @Composable () -> Unit,
)

/**
 * A choice labelled [label], with an optional [description] text under it.
 */
fun <T> RadioItem(
    value: T,
    label: String,
    description: String? = null,
    enabled: Boolean = true,
): RadioItem<T> = RadioItem(
    value = value,
    enabled = enabled,
    description = description?.let { text -> { Text(text) } },
    content = { Text(label) }
)
