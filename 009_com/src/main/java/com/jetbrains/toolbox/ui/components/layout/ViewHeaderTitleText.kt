/*
 * Shows the localized title of a ViewTitle as white text across the full available width, tagged
 * "viewTitle" so tests can find it.
 */
package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.APP_VERTICAL_PADDING
import name.kropp.kotlinx.gettext.I18n
import org.jetbrains.crystal.geometry.unit

/**
 * Only the title is shown here; the navigationTitle of the ViewTitle is not used.
 */
@Composable
internal fun ViewHeaderTitleText(viewTitle: ViewTitle, i18n: I18n) {
    // Padding puts the app's horizontal inset on both sides, none on top and the vertical inset
    // only below the text.
    Text(
        viewTitle.title.localize(i18n),
        Modifier
            .padding(APP_HORIZONTAL_PADDING, 0.unit, APP_HORIZONTAL_PADDING, APP_VERTICAL_PADDING)
            .fillMaxWidth()
            .testTag("viewTitle"),
        Color.White
    )
}
