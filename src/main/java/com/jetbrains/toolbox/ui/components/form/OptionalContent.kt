package com.jetbrains.toolbox.ui.components.form

import androidx.compose.runtime.Composable

/** The [content] for [value] as a slot, or no slot at all when [value] is null. */
fun <T : Any> optionalContent(value: T?, content: @Composable (T) -> Unit): (@Composable () -> Unit)? =
    value?.let { { content(it) } }
