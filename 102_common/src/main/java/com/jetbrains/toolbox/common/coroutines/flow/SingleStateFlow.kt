/*
 * Keeps the old package path compiling by forwarding to SingleStateFlow in
 * com.jetbrains.libraries.ex, with an IDE-applicable deprecation replacement.
 */
package com.jetbrains.toolbox.common.coroutines.flow

import kotlinx.coroutines.flow.StateFlow

@Deprecated(
  message = "Moved to com.jetbrains.libraries.ex.coroutines.flow",
  replaceWith = ReplaceWith(
    "SingleStateFlow(value)",
    "com.jetbrains.libraries.ex.coroutines.flow.SingleStateFlow"
  )
)
public fun <T> SingleStateFlow(value: T): StateFlow<T> = com.jetbrains.libraries.ex.coroutines.flow.SingleStateFlow(value)
