/*
 * Renders each entry of a map from localized keys to values as one text line in a column, in the
 * map's iteration order.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Column
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.i18n.LocalizableString
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n

/**
 * Lists the environment's additional information, one "key: value" line per entry.
 */
@Composable
fun AdditionalEnvironmentInformationSection(information: Map<LocalizableString, String>) {
    val i18n = LocalI18n.current
    Column {
        // An empty map composes an empty Column.
        information.forEach { (key, value) -> Text("${key.localize(i18n)}: $value") }
    }
}
