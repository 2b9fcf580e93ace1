/*
 * Serializable state holding string-keyed lists of screens, each a URL with a localizable title; a
 * missing map defaults to empty.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.i18n.dto.LocalizableStringDto
import kotlinx.serialization.Serializable

@Serializable
data class ApplicationState(
    val navigationStacks: Map<String, List<Screen>> = emptyMap()
) {

    @Serializable
    data class Screen(
        val url: String,
        val title: LocalizableStringDto
    )
}
