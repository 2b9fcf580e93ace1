/*
 * Renders one robot check as a row of siblings: indentation at depth 1, the check's status icon,
 * and its name and description in the secondary status style. When a build URL exists, an icon
 * link to that URL follows. The same nullable buildUrl feeds both the name block and the trailing
 * link.
 */
package com.jetbrains.toolbox.patronus.ui.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.platform.images.internal.JetBrainsImageKeys
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.theme.CrystalTypography

@Composable
internal fun PatronusBuildCheck(
    robotCheck: RobotCheck,
    buildUrl: String?
) {
    PatronusRobotIndentation(depth = 1)
    PatronusRobotCheckStatusIcon(status = robotCheck.status)
    PatronusRobotNameAndDescription(
        name = robotCheck.name,
        description = robotCheck.description,
        nameStyle = CrystalTypography.Status.Secondary,
        link = buildUrl
    )

    // A null URL drops the trailing icon link entirely rather than drawing one with no target.
    if (buildUrl != null) {
        Link(
            icon = { Icon(JetBrainsImageKeys.teamCity) },
            link = buildUrl,
        )
    }
}
