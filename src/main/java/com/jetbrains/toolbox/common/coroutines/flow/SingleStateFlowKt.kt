/*
 * Wraps a MutableStateFlow in a read-only view, so the value can never change.
 */
package com.jetbrains.toolbox.common.coroutines.flow

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

fun <T> singleStateFlow(value: T) : StateFlow<T> {
  return MutableStateFlow(value).asStateFlow()
}
