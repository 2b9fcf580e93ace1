package com.jetbrains.toolbox

/**
 * Settings-store callback that passes its fixed value string to removeEntry.
 */
internal class StringValueWriter(private val value: String) : (SettingsStore) -> Unit {

  override fun invoke(store: SettingsStore) {
    store.removeEntry(value)
  }

}
