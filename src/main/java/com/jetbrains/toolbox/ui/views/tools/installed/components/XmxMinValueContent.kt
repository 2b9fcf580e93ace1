/*
 * Shows an error-coloured message saying the heap size cannot go below normalizedDefaultXmx
 * megabytes, with the number filled into the placeholder of the translated string.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import name.kropp.kotlinx.gettext.I18n

/**
 * Component to show xmx min value in an error appearance
 */
internal class XmxMinValueContent(
    private val i18n: I18n,
    private val normalizedDefaultXmx: Long
) {

    /**
     * As an extension on AnimatedVisibilityScope, this can only be called where that scope is the
     * receiver, such as inside an AnimatedVisibility content block.
     */
    @Composable
    fun AnimatedVisibilityScope.Content() {
        Text(
            text = i18n.tr(
                "Heap size cannot be less than {{minValue}} MB",
                "minValue" to normalizedDefaultXmx.toString()
            ),
            style = MaterialTheme.typography.body2.copy(
                color = MaterialTheme.colors.onError
            )
        )
    }
}
