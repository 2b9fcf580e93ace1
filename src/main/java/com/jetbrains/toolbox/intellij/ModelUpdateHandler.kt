/*
 * Adapts the update callback into a handler that takes a reason and ignores it.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.ModelUpdateReason

class ModelUpdateHandler(private val fireUpdate: suspend () -> Unit) {
  suspend operator fun invoke(reason: ModelUpdateReason) {
    fireUpdate.invoke()
  }
}
