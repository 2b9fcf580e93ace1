package com.jetbrains.toolbox.ui.components.form

/**
 * The form field a screen was opened to show. [enabled] is cleared by the field once its land and
 * highlight effect has started (see [formField]), so the effect runs once.
 */
class HighlightedFormField(val id: FormFields, var enabled: Boolean = true)
