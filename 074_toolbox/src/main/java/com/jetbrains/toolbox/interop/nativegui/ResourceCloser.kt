/*
 * When invoked with a settings store, it only calls normalizeProjectKeys on it.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.model.SettingsStore

object ResourceCloser : (SettingsStore) -> Unit {
    override fun invoke(settings: SettingsStore) {
      settings.normalizeProjectKeys()
    }
  }
