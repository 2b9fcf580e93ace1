package com.jetbrains.toolbox.ui.rhizome

import androidx.compose.runtime.Composable

/**
 * A screen body that the main window shows for a rhizome-backed screen; registered in Koin under
 * the screen id (see [EntityRendererHelper]).
 */
interface UiRenderModule {
  @Composable
  fun render(vararg data: Any)
}
