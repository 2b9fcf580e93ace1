/*
 * Composable function object that shows the heap-size error message, built from an I18n translator
 * and the default heap size it was given.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import name.kropp.kotlinx.gettext.I18n

internal class XmxFieldErrorText(
    private val i18n: I18n,
    private val normalizedDefaultXmx: Long,
) {

    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        Text(
            text = i18n.tr("Heap size cannot be less than {{minValue}} MB", "minValue" to normalizedDefaultXmx.toString()),
            style = MaterialTheme.typography.body2.copy(color = MaterialTheme.colors.onError)
        )
    }
}
