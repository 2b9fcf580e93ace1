/*
 * Interns one LanguageId per lowercased name in a shared concurrent map, so registration and
 * lookup ignore case.
 */
package com.jetbrains.toolbox.common.code

import java.util.concurrent.ConcurrentHashMap

public object LanguageManager {
  private val knownLanguages = ConcurrentHashMap<String, LanguageId>()

  public fun registerLanguage(name: String): LanguageId {
    val normalizedLanguageName = name.lowercase()
    return knownLanguages.getOrPut(normalizedLanguageName) {
      // The first caller's casing wins: registering "Kotlin" then "kotlin" returns
      // LanguageId("Kotlin") both times.
      LanguageId(name)
    }
  }

  public fun getLanguageId(id: String): LanguageId? {
    return knownLanguages[id.lowercase()]
  }
}
