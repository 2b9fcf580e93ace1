/*
 * Draws a workspace's icon: its own image when one is set, otherwise a generated avatar labelled
 * with its title.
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
import org.jetbrains.crystal.theme.monospaceFontFamily

/**
 * Used when no size is given; with the default avatar shape it gives a corner radius of 3.5 / 7 =
 * 0.5 unit.
 */
private val DefaultWorkspaceIconSize = 3.5.unit

/**
 * The default avatarShape is derived from size, so a caller who changes only size still gets
 * proportional corners.
 */
@Composable
fun WorkspaceIcon(
    workspace: WorkspaceEntity,
    modifier: Modifier = Modifier,
    size: Dp = DefaultWorkspaceIconSize,
    avatarFontFamily: FontFamily? = monospaceFontFamily,
    customAvatarTextColor: Color? = null,
    avatarShape: Shape? = RoundedCornerShape(size / 7),
    deleted: Boolean = false,
) {
    // A null icon selects the avatar branch; any other value goes straight to Image.
    when (val icon = workspace.icon) {
        null -> {
            // The avatar's seed comes from location while its text comes from title; the modifier
            // is passed unchanged and size is given separately.
            Avatar(
                name = workspace.title,
                modifier = modifier,
                avatarSeed = workspace.location,
                textFontFamily = avatarFontFamily,
                customAvatarTextColor = customAvatarTextColor,
                size = size,
                shape = avatarShape,
                deleted = deleted,
            )
        }

        else -> {
            // Size is applied through the modifier here, and the font, color, shape and deleted
            // arguments have no effect in this branch.
            Image(
                icon,
                null,
                modifier.size(size),
            )
        }
    }
}
