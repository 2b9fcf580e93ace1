/*
 * Provides one reusable Function, reachable through instance, that returns a new Iu over an empty
 * map for any key.
 */
package com.jetbrains.toolbox.keychain

import b.b.c.Iu
import java.util.function.Function

internal class EmptyStoreFunction
  private constructor() : Function<String, Iu> {
  override fun apply(key: String): Iu {
    return Iu(emptyMap())
  }
  companion object {
    @JvmField
    val instance = EmptyStoreFunction()
  }
}
