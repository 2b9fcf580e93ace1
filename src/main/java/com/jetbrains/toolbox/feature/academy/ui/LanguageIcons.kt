package com.jetbrains.toolbox.feature.academy.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.feature.academy.ui.data.LanguageTag
import com.jetbrains.toolbox.platform.ui.images.SourceImage
import com.jetbrains.toolbox.platform.ui.images.UiImage
import com.jetbrains.toolbox.platform.ui.images.sourceImage
import com.jetbrains.toolbox.ui.rhizome.MediaTypeIconEntity
import fleet.kernel.change
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Registers an icon for each catalog language, so course cards and headers draw one by the course's language key. */
fun initLanguageIcons(scope: CoroutineScope) {
  scope.launch {
    change { LanguageTag.entries.forEach { MediaTypeIconEntity.new(it.key, LanguagePlaceholderIcon) } }
  }
}

/** No language art is in the tree: every language shows this plain filled square, in the tint of the place that draws it. */
private object LanguagePlaceholderIcon : UiImage {
  private val vector = ImageVector.Builder(defaultWidth = 16.dp, defaultHeight = 16.dp, viewportWidth = 16f, viewportHeight = 16f)
    .path(fill = SolidColor(Color.Black)) { moveTo(2f, 2f); lineTo(14f, 2f); lineTo(14f, 14f); lineTo(2f, 14f); close() }
    .build()

  @Composable
  override fun resolveImage(): SourceImage = vector.sourceImage
}
