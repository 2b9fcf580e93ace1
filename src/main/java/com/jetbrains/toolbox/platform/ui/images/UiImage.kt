package com.jetbrains.toolbox.platform.ui.images

import androidx.compose.runtime.Composable

/**
 * An image as the UI keeps it: resolved where it is drawn, for the theme and the resolvers there.
 */
interface UiImage {
  @Composable
  fun resolveImage(): SourceImage
}
