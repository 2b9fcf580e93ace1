package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.platform.image.internal.Image

/** What a provider's page shows while it has no environments: an optional picture and a text. */
data class NoEnvironmentsContent(val icon: Icon?, val description: LocalizableString) {
  /** The picture, drawn at [size] (in dp). */
  data class Icon(val icon: Image, val size: IconSize)

  data class IconSize(val width: Int, val height: Int) {
    companion object {
      val default = IconSize(64, 64)
    }
  }
}
