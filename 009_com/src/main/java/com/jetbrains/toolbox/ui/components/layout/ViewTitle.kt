/*
 * Holds a view's title and a navigation title, which defaults to the title.
 */
package com.jetbrains.toolbox.ui.components.layout

import com.jetbrains.toolbox.common.i18n.LocalizableString

data class ViewTitle(
    val title: LocalizableString,
    val navigationTitle: LocalizableString = title
)
