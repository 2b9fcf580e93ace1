/*
 * Hands out StoredItemSerializer as the BoolOption serializer, and can only be constructed from
 * inside.
 */
package com.jetbrains.toolbox.model

import c.b.KSerializer

class SerializerHolder private constructor() {
    fun serializer(): KSerializer<BoolOption> {
        return StoredItemSerializer
    }
}
