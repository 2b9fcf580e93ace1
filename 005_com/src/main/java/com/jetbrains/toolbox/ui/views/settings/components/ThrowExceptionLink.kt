/*
 * Shows a link labelled "Throw Exception" inside a row; each click calls throwException on the
 * model given at construction.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

import org.jetbrains.crystal.Link

internal class ThrowExceptionLink(
    private val model: SettingsViewModel.Internal
) {
    @Composable
    operator fun RowScope.invoke() {
        Link(
            text = "Throw Exception",
            onClick = model::throwException
        )
    }
}
