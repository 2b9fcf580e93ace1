/*
 * Holds a ToolboxItem list in an AtomicReference and an Event? StateHolder. Subclasses implement
 * refresh and update and write through the protected accessors, while callers read getItems and
 * observe getFlow.
 */
package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicReference

abstract class ModelProvider2 {

  abstract fun refresh()
  abstract fun update(model: AppInventory)

  fun getItems(): List<ToolboxItem> = items.get()

  fun getFlow(): ReadOnlyState<Event?> {
    return emitter.emitter
  }

  private val emitter: StateHolder<Event?> = StateHolder<Event?>()

  protected
  fun getEmitter(): StateHolder<Event?> {
    return emitter
  }

  /**
   * Starts as an empty list, so getItems returns empty until a subclass sets a value.
   */
  private val items: AtomicReference<List<ToolboxItem>> = AtomicReference(emptyList<ToolboxItem>())

  protected
  fun getItemsRef(): AtomicReference<List<ToolboxItem>> {
    return items
  }
}
