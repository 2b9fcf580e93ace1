/*
 * Defines a dropdown entry that draws an optional icon followed by its label in one spaced row,
 * and passes the enabled, read-only, unsafe, tooltip, accessibility and test-tag values it
 * receives through to the EnrollButtonDropdownItem interface unchanged.
 */
package com.jetbrains.toolbox.feature.academy.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.platform.image.internal.Image

import org.jetbrains.crystal.Image
import org.jetbrains.crystal.DefaultIconSize as defaultIconSize
import org.jetbrains.crystal.layout.SpacedRow

class EnrollButtonDropdownItemTool(
  text: String,
  private val image: Image? = null,
  val onClick: () -> Unit,
  override val enabled: Boolean = true,
  override val readOnly: Boolean = false,
  override val unsafe: Boolean = false,
  override val tooltip: String? = null,
  override val accessibleContent: String? = null,
  override val testTag: String? = null,
) : EnrollButtonDropdownItem {

  /**
   * The Boolean the interface passes in is not read here, so the row looks the same for either
   * value.
   */
  override val content: @Composable (Boolean) -> Unit = {
    SpacedRow(spacing = 1.unit) {
      // With a null image only the text is drawn; otherwise the icon is sized to the default icon
      // size.
      image?.let { Image(it, modifier = Modifier.size(defaultIconSize)) }
      Text(text = text)
    }
  }
}
