/*
 * Supplies an empty store for a service that has no entries yet.
 */
package com.jetbrains.toolbox.keychain

import b.b.c.Is
import java.util.function.Function

internal object EmptyStoreFunction : Function<String, Is> {
    override fun apply(t: String): Is = Is(emptyMap())
}
