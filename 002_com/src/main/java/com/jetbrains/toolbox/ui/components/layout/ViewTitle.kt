package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.i18n.LocalizableString

/**
 * navigationTitle defaults to title; onTitleChange stays null unless a handler is given.
 * icon, when given, is drawn before the title; it takes the modifier the header lays it out with.
 */
data class ViewTitle(
    val title: LocalizableString,
    val navigationTitle: LocalizableString = title,
    val onTitleChange: ((String) -> Unit)? = null,
    val icon: (@Composable (Modifier) -> Unit)? = null
)
