package com.jetbrains.toolbox.ui.rhizome

import androidx.compose.runtime.Composable
import com.jetbrains.rhizomedb.Entity

/** Draws entities of one class; registered in Koin under that class (see [EntityRendererHelper.renderDynamic]). */
interface EntityRenderer {
  @Composable
  fun render(entity: Entity)
}
