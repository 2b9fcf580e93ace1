/*
 * serializer() returns ListPairSerializer as the ItemLists serializer, and the marker constructor
 * ignores its argument.
 */
package com.jetbrains.toolbox.model

import kotlin.jvm.internal.DefaultConstructorMarker
import kotlinx.serialization.KSerializer

class SerializerCompanion private constructor() {
    constructor(marker: DefaultConstructorMarker?) : this()

    fun serializer(): KSerializer<ItemLists> {
        return ListPairSerializer
    }
}
