package com.jetbrains.toolbox.platform.plugins.ui.widget

import com.jetbrains.toolbox.api.localization.LocalizableString

/**
 * `EmptySectionContent` holds the text shown in a plugin's empty widget section.
 *
 * @param description Text to be displayed in the section as a description.
 * @param cta CTA button text for the section.
 */
internal data class EmptySectionContent(
    val description: String,
    val cta: LocalizableString,
)
