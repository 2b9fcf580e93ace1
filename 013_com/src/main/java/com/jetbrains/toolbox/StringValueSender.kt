package com.jetbrains.toolbox

/**
 * Settings-store callback that calls removeEntry with the constructor's value.
 */
internal class StringValueSender(private val value: String) : (SettingsStore) -> Unit {

  override fun invoke(store: SettingsStore) {
    store.removeEntry(value)
  }

}
