/*
 * Turns a flow of settings into a flow of UI scale values by casting each emitted value to
 * SelfSettings and passing on its scale.
 */
package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.settings.SelfSettings

import kotlinx.coroutines.flow.FlowCollector

class UiScaleCollector<T : Any?>(private val collector: FlowCollector<Float>) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    val settings = value as SelfSettings
    collector.emit(settings.ui.scale)
  }
}
