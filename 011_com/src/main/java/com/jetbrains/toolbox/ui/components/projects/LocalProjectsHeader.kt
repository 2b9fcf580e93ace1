/*
 * Renders the local projects section header as an expandable ColumnHeader with a translated title
 * and description, painting the background colour through the caller's modifier and passing the
 * expanded flag and click handler through unchanged.
 */
package com.jetbrains.toolbox.ui.components.projects

import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.jetbrains.toolbox.ui.components.layout.ColumnHeader
import name.kropp.kotlinx.gettext.I18n

class LocalProjectsHeader(
    private val i18n: I18n,
    private val headersBackgroundColor: Color,
    private val expanded: Boolean,
    private val onClick: () -> Unit
    ) {
    @Composable
    operator fun invoke(modifier: Modifier) {
        // The background is chained after the caller's modifier, so the caller's own modifiers
        // apply first.
        ColumnHeader(
            text = i18n.tr("Local"),
            description = i18n.tr("List of local projects"),
            modifier = modifier.background(headersBackgroundColor),
            expandable = true,
            expanded = expanded,
            onClick = onClick
        )
    }
}
