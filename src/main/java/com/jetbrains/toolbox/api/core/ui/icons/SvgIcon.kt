package com.jetbrains.toolbox.api.core.ui.icons

/**
 * An icon as SVG bytes. A masked icon is drawn in the colour of the text around it; a colourful one
 * keeps its own colours.
 */
@Deprecated("Use an image resource")
class SvgIcon(val bytes: ByteArray, val type: IconType = IconType.Default) {
  enum class IconType {
    Default,
    Masked,
  }
}
