package com.jetbrains.toolbox.keychain

import b.b.c.Is
import java.util.function.Function

// Supplies an empty store for a service that has no entry yet
internal object EmptyStoreFactory : Function<String, Is> {
    override fun apply(k: String): Is {
        return Is(mapOf())
    }
}
