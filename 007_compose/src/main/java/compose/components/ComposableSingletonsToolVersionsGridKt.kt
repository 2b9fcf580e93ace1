/*
 * Holds one prebuilt composable lambda that draws the More icon, passing a fixed content
 * description and MENU_IMAGE_BOX_SIZE.
 */
package compose.components

import androidx.compose.runtime.Composable
import jewel.Icon
import jewel.icons.Icon
import jewel.icons.icon.More as more
import org.jetbrains.crystal.geometry.unit

object ComposableSingletonsToolVersionsGridKt {
    private val contentDescription = "6gCg1z5dpoFgmt20Gy7ge"

    internal val lambda1: @Composable () -> Unit = {
        Icon(Icon.more, contentDescription, 2.unit, MENU_IMAGE_BOX_SIZE)
    }
}
