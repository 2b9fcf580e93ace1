/*
 * Lays out the region setting as a row: a localized "Region:" label beside a vertical zebra
 * holding RegionColumn, with state, model, translator and URI handler passed straight through.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

import name.kropp.kotlinx.gettext.I18n

import org.jetbrains.crystal.Label
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

@Composable
fun RowScope.RegionRow(
    i18n: I18n,
    state: SettingsViewState.Appearance,
    model: SettingsViewModel.Appearance,
    uriHandler: UriHandler,
) {
    // Both children align by baseline, so the label text lines up with the column's first
    // baseline.
    Label(name = i18n.tr("Region:"), Modifier.alignByBaseline())
    VerticalZebra(
        gap = 1.5.unit,
        modifier = Modifier.alignByBaseline(),
        content = {RegionColumn(i18n, state, model, uriHandler)},
    )
}
