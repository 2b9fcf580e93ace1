/*
 * Builds the region picker: every UIRegion entry becomes a SelectItem whose value is the region
 * and whose title is its localized name. The list, together with the settings state, model,
 * translator and URI handler, goes to RegionZebraContent inside a horizontal zebra layout.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.UriHandler

import com.jetbrains.toolbox.i18n.UIRegion
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

import name.kropp.kotlinx.gettext.I18n

import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra

@Composable
fun ColumnScope.RegionColumn(
    i18n: I18n,
    state: SettingsViewState.Appearance,
    model: SettingsViewModel.Appearance,
    uriHandler: UriHandler,
) {
    val items = UIRegion
        .entries.map {
            // The trailing lambda gets the selection flag, which RegionItem uses to decide its
            // width.
            SelectItem(
                value = it,
                title = it.title.localize(i18n),
            ) { selected ->
                RegionItem(selected, it, i18n)
            }
        }
    
    HorizontalZebra(
        gap = 1.unit,
        alignment = Alignment.CenterVertically,
        content = { RegionZebraContent(items, state, i18n, model, uriHandler) },
    )
}
