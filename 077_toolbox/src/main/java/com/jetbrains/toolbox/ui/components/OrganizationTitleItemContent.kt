/*
 * Renders an organization name as an item title that always shows the title Space icon, packaged
 * as a composable lambda object.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.layout.ItemTitle

private class OrganizationTitleItemContent(private val organizationName: String) : @Composable () -> kotlin.Unit {

    @Composable
    override operator fun invoke() {
        ItemTitle(organizationName, showIcon = true, iconContent = titleSpaceIconContent)
    }

}
