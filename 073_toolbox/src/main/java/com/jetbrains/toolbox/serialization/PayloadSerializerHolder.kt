/*
 * Exposes PayloadSerializer2 as the KSerializer for ProductDescriptor.
 */
package com.jetbrains.toolbox.serialization

import kotlin.jvm.internal.DefaultConstructorMarker
import kotlinx.serialization.KSerializer

class PayloadSerializerHolder private constructor() {

    /**
     * Lets callers create the holder by passing a DefaultConstructorMarker, which is otherwise
     * ignored.
     */
    constructor(marker: DefaultConstructorMarker?) : this()

    fun getSerializer(): KSerializer<ProductDescriptor> {
        return PayloadSerializer2
    }
}
