package com.jetbrains.toolbox.ui.components.layout

import com.jetbrains.toolbox.i18n.LocalizableString

/**
 * navigationTitle defaults to title; onTitleChange stays null unless a handler is given.
 */
data class ViewTitle(
    val title: LocalizableString,
    val navigationTitle: LocalizableString = title,
    val onTitleChange: ((String) -> Unit)? = null
)
