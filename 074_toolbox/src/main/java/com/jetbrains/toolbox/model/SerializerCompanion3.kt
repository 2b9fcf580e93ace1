/*
 * Hands out CSerializer as the serializer for Container values.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.KSerializer

class SerializerCompanion3
private constructor() {
    fun serializer(): KSerializer<Container>
    {
        return CSerializer
    }
}
