/*
 * Typed lookup key for ActionContext, identified by a string.
 */
package com.jetbrains.toolbox.platform.actions.context

interface DataKey<T> {
  val identifier: String
}
