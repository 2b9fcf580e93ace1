/*
 * Builds project menu items: an "Open with" section that lists a project's launch methods, and a
 * helper that joins non-empty groups of items with separators. The first launch method is the
 * default and is shown with a checkmark and a dimmed icon. Picking another installed tool sets it
 * as the project's custom launch method through the launcher.
 */
package com.jetbrains.toolbox.ui.components.projects

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.ContentAlpha
import androidx.compose.material.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.viewmodel.projects.InstalledToolLaunchMethodViewState
import com.jetbrains.toolbox.viewmodel.projects.LaunchMethodViewState
import com.jetbrains.toolbox.viewmodel.projects.SafeProjectLauncher
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuDelimiter as MenuSeparator
import org.jetbrains.crystal.geometry.unit

fun openWithMenuItems(projectId: ProjectId, launchMethods: List<LaunchMethodViewState>,
                      projectLauncher: SafeProjectLauncher, i18n: I18n): List<MenuItem> {
    // With zero or one launch method there is nothing to choose, so the whole section is left out,
    // header included.
    if (launchMethods.size <= 1)
        return emptyList()
    return listOf(
        MenuItem(i18n.tr("Open with:"), readOnly = true)
    ) + launchMethods.mapIndexed { i, launchMethod ->
        val isDefault = i == 0
        // only allow installed tools for manual override
        val onClick =
            if (!isDefault && launchMethod is InstalledToolLaunchMethodViewState)
                // Only installed tools other than the default get a click handler, and every other
                // entry has a null onClick.
                fun() { projectLauncher.setCustomLaunchMethod(projectId, launchMethod.launchMethodId) }
            else
                null
        MenuItem(
            onClick = onClick,
            accessibleContent = launchMethod.name
        ) {
            Image(
                image = launchMethod.icon,
                contentDescription = "Icon",
                modifier = Modifier.size(3.unit),
                alpha = if (isDefault) ContentAlpha.medium else 1f
            )
            Spacer(Modifier.width(1.unit))
            Text(launchMethod.name, Modifier.requiredWidth(192.dp))
            Spacer(Modifier.width(1.unit))
            val truncatedUnit = 2.unit

            // The trailing slot is 2 units wide for every entry, holding the checkmark for the
            // default and an empty spacer otherwise, so names stay aligned.
            Modifier.size(truncatedUnit).apply {
                if (isDefault) {
                    Icon(GenericImageKeys.Checkmark, "Selected", modifier = this)
                } else {
                    Spacer(modifier = this)
                }
            }
        }
    }
}

fun delimited(vararg items: List<MenuItem>): List<MenuItem> {
    // Empty groups are dropped before indexing, so a separator comes before every kept group
    // except the first; for example, groups [a], [], [b] yield a, separator, b.
    return items.filter { it.isNotEmpty() }.flatMapIndexed { idx, items ->
        if (idx != 0)
            listOf(MenuSeparator()) + items
        else
            items
    }
}
