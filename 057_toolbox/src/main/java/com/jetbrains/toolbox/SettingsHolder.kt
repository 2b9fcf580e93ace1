/*
 * Each read of settings calls SelfInfo.create() again; nothing is cached.
 */
package com.jetbrains.toolbox

class SettingsHolder private constructor() {
  val settings: SelfInfo get() = SelfInfo.create()
}
