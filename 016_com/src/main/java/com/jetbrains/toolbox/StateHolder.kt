/*
 * Keeps the current EntryCollection in an AtomicReference, so readers see either the old or the
 * new collection whole; it starts with empty lists.
 */
package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicReference

class StateHolder : Environment {

  private val state: AtomicReference<EntryCollection> = AtomicReference(
      EntryCollection(listOf(), listOf(), listOf())
  )

  override fun getState(): EntryCollection = this.state.get()

  fun setState(e: EntryCollection) {
    this.state.set(e)
  }
}
