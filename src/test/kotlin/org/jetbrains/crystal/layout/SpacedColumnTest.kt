/*
 * Lays out three 10 dp boxes in a SpacedColumn off screen at density 1, so one dp is one pixel. It
 * records each box's top in root coordinates as the box is positioned.
 */
package org.jetbrains.crystal.layout

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.geometry.unit
import kotlin.test.Test
import kotlin.test.assertEquals

class SpacedColumnTest {
    companion object {
        init {
            // No display is needed: the test draws nothing on screen.
            System.setProperty("java.awt.headless", "true")
        }
    }

    @Test
    fun `children of a spaced column are spacing apart`() {
        // Filled by onGloballyPositioned; a later layout pass could append more entries, hence
        // take(3) below.
        val tops = mutableListOf<Float>()
        val scene = ImageComposeScene(width = 200, height = 200, density = Density(1f)) {
            SpacedColumn(1.5.unit) {
                repeat(3) {
                    Box(Modifier.size(10.dp).onGloballyPositioned { tops += it.positionInRoot().y })
                }
            }
        }
        try {
            // One render runs composition and layout, which fills tops; the finally block closes
            // the scene even if render throws.
            scene.render()
        } finally {
            scene.close()
        }
        // 1.5 units are 12 dp, so each 10 dp child starts 22 dp below the one before it.
        assertEquals(listOf(0f, 22f, 44f), tops.take(3))
    }
}
