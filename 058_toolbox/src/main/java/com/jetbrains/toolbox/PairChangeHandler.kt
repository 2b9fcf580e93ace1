/*
 * Ignores the pair of stores and re-runs subscribeAll on the registrar each time.
 */
package com.jetbrains.toolbox

internal class PairChangeHandler(private val registrar: ListenerRegistrar) : (Pair<ConfigStore, ConfigStore>) -> Unit {

  override fun invoke(request: Pair<ConfigStore, ConfigStore>) {
    ListenerRegistrar.subscribeAll(registrar)
  }
}
