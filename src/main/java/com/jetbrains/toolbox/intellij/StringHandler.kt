/*
 * Adapts the update callback into a handler that takes a string and ignores it.
 */
package com.jetbrains.toolbox.intellij

class StringHandler(private val fireUpdate: suspend () -> Unit) {
  suspend operator fun invoke(obj: String) {
    fireUpdate.invoke()
  }
}
