package com.jetbrains.toolbox.ui.common

import androidx.compose.runtime.Composable
import kotlin.reflect.KClass
import org.koin.core.Koin
import org.koin.core.qualifier.named

/**
 * Draws one kind of screen or entity in the main window. Renderers are registered in Koin under the
 * name of the class they draw.
 */
interface UiRenderer<T : Any> {
  @Composable
  fun render(data: T)

  /**
   * The form for the wide main window; the same as [render] unless the renderer has its own.
   */
  @Composable
  fun renderWide(data: T) {
    render(data)
  }
}

/**
 * The renderer registered for [type]; throws when there is none.
 */
@Suppress("UNCHECKED_CAST")
fun <T : Any> Koin.rendererFor(type: KClass<out T>): UiRenderer<T> =
  get<UiRenderer<*>>(named(type.java.name)) as UiRenderer<T>
