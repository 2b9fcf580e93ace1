/*
 * Returns a new Is over an empty map, whatever String it is given.
 */
package com.jetbrains.toolbox.keychain

import b.b.c.Is
import java.util.function.Function

internal object EmptyStoreFactory : Function<String, Is> {
  override fun apply(t: String): Is {
    return Is(emptyMap())
  }
}
