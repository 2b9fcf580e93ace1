/*
 * Checks that a name whose hash is Int.MIN_VALUE, the one Int that stays negative when negated,
 * still gets a gradient from the palette. The gradient is compared by the light colour of both
 * ends.
 */
package org.jetbrains.crystal

import kotlin.test.Test
import kotlin.test.assertTrue

class AvatarPaletteTest {
  @Test
  fun `a name whose hash is Int MIN_VALUE still gets a gradient`() {
    // "polygenelubricants".hashCode() == Int.MIN_VALUE
    val gradient = AvatarPalette.gradient("polygenelubricants")

    assertTrue(AvatarPalette.gradients.any { it.first.light == gradient.first.light && it.second.light == gradient.second.light })
  }
}
