/*
 * Draws a workspace's icon image at the given size when it has one, and otherwise falls back to an
 * Avatar built from its title and location. Only the Avatar path uses the font, text colour, shape
 * and deleted flag.
 */
package com.jetbrains.toolbox.platform.workspace.ui

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.platform.workspace.WorkspaceEntity

import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.theme.monospaceFontFamily as MonospaceFontFamily

/**
 * This default size also feeds the default avatar corner radius through the size parameter.
 */
private val DefaultWorkspaceIconSize = 3.5.unit

@Composable
fun WorkspaceIcon(
    workspace: WorkspaceEntity,
    modifier: Modifier = Modifier,
    size: Dp = DefaultWorkspaceIconSize,
    avatarFontFamily: FontFamily? = MonospaceFontFamily,
    customAvatarTextColor: Color? = null,
    avatarShape: Shape? = RoundedCornerShape(size / 7),
    deleted: Boolean = false
) {
    // The image gets size applied to its modifier, while the Avatar gets the plain modifier with
    // size passed separately.
    workspace.icon?.let { icon ->
        Image(
            icon,
            null,
            modifier.size(size),
        )
    } ?: Avatar(
        workspace.title,
        modifier,
        workspace.location,
        avatarFontFamily,
        customAvatarTextColor,
        size,
        avatarShape,
        deleted
    )
}
