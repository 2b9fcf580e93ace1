/*
 * Renders the expandable header for one organization's projects: a ColumnHeader with a translated
 * title naming the organization, the background colour applied through the caller's modifier, and
 * a trailing lambda that builds an OrganizationItemTitleContent for the same name.
 */
package com.jetbrains.toolbox.ui.components.projects

import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.jetbrains.toolbox.ui.components.layout.ColumnHeader
import name.kropp.kotlinx.gettext.I18n

class OrganizationProjectsHeader(
    private val i18n: I18n,
    private val organizationName: String,
    private val headersBackgroundColor: Color,
    private val expanded: Boolean,
    private val onClick: () -> Unit
    ) {
    @Composable
    operator fun invoke(modifier: Modifier) {
        // The name fills the {{organizationName}} placeholder as a named argument rather than
        // being concatenated, so the translated text decides where it appears; the trailing lambda
        // builds a new OrganizationItemTitleContent each time it runs.
        ColumnHeader(
            text = i18n.tr("List of projects from {{organizationName}}", "organizationName" to organizationName),
            modifier = modifier.background(headersBackgroundColor),
            expandable = true,
            expanded = expanded,
            onClick = onClick
        ) { OrganizationItemTitleContent(organizationName, i18n).invoke() }
    }
}
