/*
 * Ignores the removed location and re-runs subscribeAll on the registrar.
 */
package com.jetbrains.toolbox

internal class ItemRemovedHandler(private val registrar: ListenerRegistrar) : (ChannelLocation) -> Unit {

  override fun invoke(location: ChannelLocation) {
    ListenerRegistrar.subscribeAll(registrar)
  }
}
