package com.jetbrains.toolbox.platform.ui.images

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter

/**
 * A resolved image: the painter that draws it, and whether a tint may recolour it (an image in its
 * own colours ignores the tint).
 */
interface SourceImage {
  val allowTint: Boolean

  @Composable
  fun painter(): Painter

  /** The same image, drawn in its own colours. */
  fun noTint(): SourceImage = if (allowTint) NoTintSourceImage(this) else this

  companion object {
    /** Draws nothing and takes no space of its own. */
    val Blank: SourceImage = object : SourceImage {
      override val allowTint: Boolean get() = false

      @Composable
      override fun painter(): Painter = BlankPainter
    }
  }
}

private object BlankPainter : Painter() {
  override val intrinsicSize: Size get() = Size.Unspecified

  override fun DrawScope.onDraw() {}
}

private class NoTintSourceImage(private val image: SourceImage) : SourceImage {
  override val allowTint: Boolean get() = false

  @Composable
  override fun painter(): Painter = image.painter()
}

private class VectorSourceImage(private val vector: ImageVector) : SourceImage {
  override val allowTint: Boolean get() = true

  @Composable
  override fun painter(): Painter = rememberVectorPainter(vector)
}

/** A vector icon, drawn in the tint of the place that shows it. */
val ImageVector.sourceImage: SourceImage
  get() = VectorSourceImage(this)

/** A painter made once per image where it is drawn. */
internal class PainterSourceImage(override val allowTint: Boolean, private val createPainter: () -> Painter) : SourceImage {
  @Composable
  override fun painter(): Painter = remember(this) { createPainter() }
}
