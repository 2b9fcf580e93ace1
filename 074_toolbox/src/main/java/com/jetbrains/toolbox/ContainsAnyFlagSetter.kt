/*
 * Sets flag.a when any keyword is a substring of the alias; once it is true, later calls return at
 * once.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.AP

internal class ContainsAnyFlagSetter(
  private val flag: AP,
  private val keywords: List<String>
) : (String) -> Unit {
  override fun invoke(alias: String) {
    setFlagIfContains(alias)
  }

  fun setFlagIfContains(alias: String) {
    if (flag.a) return

    if (keywords.any { alias.contains(it) }) {
      flag.a = true
    }
  }
}
