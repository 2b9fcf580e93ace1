/*
 * Supplies the kit's icon set as extension properties on the Icon object, all drawn by one shared
 * builder. Every getter passes its own name to placeholder, which looks it up in a file-level
 * HashMap. A miss builds the circle vector and stores it under that name, so all later reads of
 * the same icon return that one ImageVector. The name is the only thing that differs between
 * icons; it is both the map key and the vector's name.
 */
package org.jetbrains.crystal.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.icons.Icon

// The art of these icons is not in the sources: each one is a plain placeholder, one filled
// circle on the kit's 24 dp icon grid, in the color the kit's icons are drawn in (tinting
// recolors it like any other icon). Each vector is built on first read and reused.

private val placeholders = HashMap<String, ImageVector>()

/**
 * getOrPut runs the builder block only when name has no entry yet, and nothing here removes
 * entries, so the map holds at most one vector per distinct name.
 */
private fun placeholder(name: String): ImageVector = placeholders.getOrPut(name) {
    // The viewport matches the 24 dp default size, so one path unit is one dp when the icon is
    // drawn at its default size.
    ImageVector.Builder(
        name = name,
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).apply {
        path(fill = SolidColor(Color(0xFF19191C))) {
            // Two arcs of radius 8 between the opposite points (12, 4) and (12, 20) trace a full
            // circle centred at (12, 12), 16 units across, leaving a 4-unit margin on every side
            // of the grid.
            moveTo(12f, 4f)
            arcTo(8f, 8f, 0f, isMoreThanHalf = true, isPositiveArc = true, x1 = 12f, y1 = 20f)
            arcTo(8f, 8f, 0f, isMoreThanHalf = true, isPositiveArc = true, x1 = 12f, y1 = 4f)
            close()
        }
    }.build()
}

val Icon.Account: ImageVector get() = placeholder("Account")
val Icon.Bell: ImageVector get() = placeholder("Bell")
val Icon.Blog: ImageVector get() = placeholder("Blog")
val Icon.Checkmark: ImageVector get() = placeholder("Checkmark")
val Icon.Clear: ImageVector get() = placeholder("Clear")
val Icon.Close: ImageVector get() = placeholder("Close")
val Icon.ContextHelp: ImageVector get() = placeholder("ContextHelp")
val Icon.Copy: ImageVector get() = placeholder("Copy")
val Icon.Delete: ImageVector get() = placeholder("Delete")
val Icon.Directory: ImageVector get() = placeholder("Directory")
val Icon.Documentation: ImageVector get() = placeholder("Documentation")
val Icon.Download: ImageVector get() = placeholder("Download")
val Icon.Drag: ImageVector get() = placeholder("Drag")
val Icon.Error: ImageVector get() = placeholder("Error")
val Icon.Expand: ImageVector get() = placeholder("Expand")
val Icon.ExternalLink: ImageVector get() = placeholder("ExternalLink")
val Icon.Favorite: ImageVector get() = placeholder("Favorite")
/**
 * Favorite and FavoriteOutlined draw the same circle; only their keys differ, so they are two
 * separate cached instances.
 */
val Icon.FavoriteOutlined: ImageVector get() = placeholder("FavoriteOutlined")
val Icon.Feedback: ImageVector get() = placeholder("Feedback")
val Icon.Gift: ImageVector get() = placeholder("Gift")
val Icon.Global: ImageVector get() = placeholder("Global")
val Icon.Help: ImageVector get() = placeholder("Help")
val Icon.Home: ImageVector get() = placeholder("Home")
val Icon.Info: ImageVector get() = placeholder("Info")
val Icon.IssueTracker: ImageVector get() = placeholder("IssueTracker")
val Icon.Link: ImageVector get() = placeholder("Link")
val Icon.Lock: ImageVector get() = placeholder("Lock")
val Icon.More: ImageVector get() = placeholder("More")
val Icon.Plugin: ImageVector get() = placeholder("Plugin")
val Icon.Search: ImageVector get() = placeholder("Search")
val Icon.Settings: ImageVector get() = placeholder("Settings")
val Icon.Slack: ImageVector get() = placeholder("Slack")
val Icon.Space: ImageVector get() = placeholder("Space")
val Icon.Twitter: ImageVector get() = placeholder("Twitter")
val Icon.Warning: ImageVector get() = placeholder("Warning")
val Icon.WhatsNew: ImageVector get() = placeholder("WhatsNew")
val Icon.YouTube: ImageVector get() = placeholder("YouTube")
