/*
 * Accepts a NamedEntry only when getName() equals expectedName under Kotlin ==, so case and
 * whitespace must match exactly.
 */
package com.jetbrains.toolbox

import java.util.function.Predicate

internal class NameMatchPredicate<T : NamedEntry> internal constructor(
  private val api: SelfApi,
  private val expectedName: String,
  private val descriptor: ProtocolMessage,
) : Predicate<NamedEntry> {

  public override fun test(entry: NamedEntry): Boolean {
    return entry.getName() == expectedName
  }
}
