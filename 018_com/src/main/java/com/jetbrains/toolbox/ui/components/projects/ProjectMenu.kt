/*
 * Builds the "Open with:" section of a project's menu from its launch methods, and joins menu
 * sections with separators. Each launch method becomes one row with an icon, a fixed-width name
 * and a trailing checkmark or blank slot. The first method is treated as the current default: it
 * is dimmed, checkmarked and has no click action. Clicking any other installed-tool row passes the
 * project id and that method's id to the launcher's setCustomLaunchMethod.
 */
package com.jetbrains.toolbox.ui.components.projects

import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.ContentAlpha
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.ui.components.ImageFromData
import com.jetbrains.toolbox.viewmodel.projects.InstalledToolLaunchMethodViewState
import com.jetbrains.toolbox.viewmodel.projects.LaunchMethodViewState
import com.jetbrains.toolbox.viewmodel.projects.SafeProjectLauncher

import name.kropp.kotlinx.gettext.I18n

import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuDelimiter as MenuSeparator
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon as CrystalIcon
import org.jetbrains.crystal.icons.icon.Checkmark as checkmark

fun openWithMenuItems(projectId: String, launchMethods: List<LaunchMethodViewState>, projectLauncher: SafeProjectLauncher, i18n: I18n): List<MenuItem> {
    // With zero or one launch method there is nothing to choose between, so the whole section is
    // dropped, header included, and delimited() will then skip it.
    return if (launchMethods.size <= 1) {
        emptyList()
    } else {
        listOf(MenuItem(text = i18n.tr("Open with:"), isHeader = true)) + launchMethods.mapIndexed { i, launchMethod ->
            // The first launch method is the current default and cannot be chosen again
            val isDefault = i == 0
            // Only installed-tool launch methods carry a launchMethodId, so rows of any other
            // launch-method type get no click handler, even when they are not the default.
            val onClick: (() -> Unit)? = if (isDefault || launchMethod !is InstalledToolLaunchMethodViewState)
                null else ({ projectLauncher.setCustomLaunchMethod(projectId, launchMethod.launchMethodId) })

            // For three methods the result is four items: the header, the checkmarked default,
            // then two rows that can be clicked if they are installed tools.
            MenuItem(
                    onClick = onClick,
                    text = launchMethod.name,
                    content = {
                        val alpha = if (isDefault) ContentAlpha.medium else 1f

                        ImageFromData(
                            image = launchMethod.icon,
                            modifier = Modifier.size(3.unit),
                            contentDescription = "Icon",
                            alpha = alpha
                        )
                        Spacer(Modifier.width(1.unit))
                        Text(
                            text = launchMethod.name,
                            modifier = Modifier.requiredWidth(192.dp)
                        )

                        Spacer(Modifier.width(1.unit))
                        val iconModifier = Modifier.size(2.unit)
                        if (isDefault) {
                            // The checkmark and the spacer below share one 2-unit modifier, so
                            // every row ends in a slot of the same size.
                            Icon(CrystalIcon.checkmark, "Selected", iconModifier)
                        } else {
                            // Non-default rows reserve the checkmark's space with an empty spacer,
                            // so their icons and names line up with the default row.
                            Spacer(iconModifier)
                        }
                    }
            )
        }
    }
}

// Joins the non-empty sections, putting a separator between consecutive ones
fun delimited(vararg items: List<MenuItem>): List<MenuItem> =
    items.filter { it.isNotEmpty() }.flatMapIndexed { idx, section ->
        if (idx != 0) listOf(MenuSeparator()) + section else section
    }
