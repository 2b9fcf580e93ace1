package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.i18n.LocalizableString
import com.jetbrains.toolbox.viewmodel.ActionModel

/**
 * navigationTitle defaults to title; onTitleChange stays null unless a handler is given.
 * icon, when given, is drawn before the title; it takes the modifier the header lays it out with.
 * An editable title with an onTitleChange can be renamed in the header; actions are offered beside the title.
 */
data class ViewTitle(
    val title: LocalizableString,
    val editable: Boolean = false,
    val navigationTitle: LocalizableString = title,
    val onTitleChange: ((String) -> Unit)? = null,
    val icon: (@Composable (Modifier) -> Unit)? = null,
    val actions: List<ActionModel> = emptyList(),
)
