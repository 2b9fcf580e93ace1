package jewel.icons.icon

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import jewel.icons.Icon

// The art of these icons is not in the sources: each one is a plain placeholder, one filled
// circle on the kit's 24 dp icon grid, in the color the kit's icons are drawn in (tinting
// recolors it like any other icon). Each vector is built on first read and reused.

private val placeholders = HashMap<String, ImageVector>()

private fun placeholder(name: String): ImageVector = placeholders.getOrPut(name) {
    ImageVector.Builder(
        name = name,
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).apply {
        path(fill = SolidColor(Color(0xFF19191C))) {
            moveTo(12f, 4f)
            arcTo(8f, 8f, 0f, isMoreThanHalf = true, isPositiveArc = true, x1 = 12f, y1 = 20f)
            arcTo(8f, 8f, 0f, isMoreThanHalf = true, isPositiveArc = true, x1 = 12f, y1 = 4f)
            close()
        }
    }.build()
}

val Icon.Settings: ImageVector get() = placeholder("Settings")
val Icon.Expand: ImageVector get() = placeholder("Expand")
val Icon.YouTube: ImageVector get() = placeholder("YouTube")
val Icon.WhatsNew: ImageVector get() = placeholder("WhatsNew")
val Icon.Twitter: ImageVector get() = placeholder("Twitter")
val Icon.Slack: ImageVector get() = placeholder("Slack")
val Icon.Link: ImageVector get() = placeholder("Link")
val Icon.IssueTracker: ImageVector get() = placeholder("IssueTracker")
val Icon.Home: ImageVector get() = placeholder("Home")
val Icon.Gift: ImageVector get() = placeholder("Gift")
val Icon.Feedback: ImageVector get() = placeholder("Feedback")
val Icon.Copy: ImageVector get() = placeholder("Copy")
