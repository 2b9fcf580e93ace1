/*
 * Renders a row link labelled "Throw Exception" whose click calls the internal settings model's
 * throwException.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import org.jetbrains.crystal.Link

@Composable
internal fun RowScope.ThrowExceptionLink(model: SettingsViewModel.Internal) {
    Link("Throw Exception", onClick = model::throwException)
}
