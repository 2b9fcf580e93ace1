package com.jetbrains.toolbox.ui.widget.model

import com.jetbrains.toolbox.api.localization.LocalizableString

/**
 * How a section shows in the widget's tab strip.
 */
data class WidgetTabPresentation(val title: LocalizableString)
