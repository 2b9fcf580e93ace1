package com.jetbrains.toolbox.ui.rhizome

import androidx.compose.runtime.Composable
import com.jetbrains.rhizomedb.Entity
import org.koin.core.Koin
import org.koin.core.qualifier.TypeQualifier
import org.koin.core.qualifier.named

/** Finds the renderers that modules register in Koin. */
class EntityRendererHelper(private val koin: Koin) {
  /** The screen body registered under [id]; throws when there is none. */
  operator fun get(id: String): UiRenderModule = koin.get(named(id))

  fun getOrNull(id: String): UiRenderModule? = koin.getOrNull(named(id))

  /** Draws [entity] with the renderer registered for its class; draws nothing when there is none. */
  @Composable
  fun renderDynamic(entity: Entity) {
    koin.getOrNull<EntityRenderer>(TypeQualifier(entity::class))?.render(entity)
  }
}
