/*
 * Draws an organization's title through ItemTitle, always marked as from Space, with a translated
 * Space description and the shared titleSpaceIconContent; the organization name itself is shown as
 * given, untranslated.
 */
package com.jetbrains.toolbox.ui.components.projects

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import name.kropp.kotlinx.gettext.I18n

class OrganizationItemTitleContent(
    private val organizationName: String,
    private val i18n: I18n
    ) {
    @Composable
    operator fun invoke() {
        ItemTitle(
            text = organizationName,
            isFromSpace = true,
            spaceDescription = i18n.tr("Projects from Space"),
            spaceIconContent = titleSpaceIconContent
        )
    }
}
