/*
 * Renders one region's localized title as text; only an unselected entry gets a minimum width of
 * 200 dp, while the selected one takes its natural width.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.i18n.UIRegion

import name.kropp.kotlinx.gettext.I18n

@Composable
fun RegionItem(
    selected: Boolean,
    region: UIRegion,
    i18n: I18n
) {
    if (selected) Text(region.title.localize(i18n))
    else Text(
        region.title.localize(i18n),
        modifier = Modifier.widthIn(min = 200.dp)
    )
}
