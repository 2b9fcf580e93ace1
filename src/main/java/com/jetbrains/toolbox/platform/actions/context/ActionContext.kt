/*
 * Immutable typed key-value store for actions; with copies the map into a new context and leaves
 * the original untouched.
 */
package com.jetbrains.toolbox.platform.actions.context

class ActionContext(private val data: Map<DataKey<*>, Any?>) {
  operator fun <T> get(key: DataKey<T>): T? {
    @Suppress("UNCHECKED_CAST")
    return data[key] as T?
  }

  /**
   * A key that is already present gets the new value.
   */
  fun <T> with(key: DataKey<T>, value: T): ActionContext = ActionContext(data + (key to value))

  operator fun contains(key: DataKey<*>): Boolean = data.containsKey(key)

  override fun toString(): String = "ActionContext(${data.keys.joinToString { it.identifier }})"

  companion object {
    val Empty = ActionContext(emptyMap())
  }
}
