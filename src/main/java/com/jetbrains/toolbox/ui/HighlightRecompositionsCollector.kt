/*
 * Turns each emitted value, cast to SelfSettings, into its internal highlightRecompositions flag
 * and forwards that Boolean downstream.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.settings.SelfSettings

import kotlinx.coroutines.flow.FlowCollector

class HighlightRecompositionsCollector<T>(private val collector: FlowCollector<Boolean>) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    collector.emit((value as SelfSettings).internal.highlightRecompositions)
  }
}
