/*
 * Ignores the trigger and re-runs subscribeAll on the registrar each time.
 */
package com.jetbrains.toolbox

internal class SettingsChangeHandler(private val registrar: ListenerRegistrar) : (UpdateTrigger) -> Unit {

  override fun invoke(settings: UpdateTrigger) {
    ListenerRegistrar.subscribeAll(registrar)
  }
}
