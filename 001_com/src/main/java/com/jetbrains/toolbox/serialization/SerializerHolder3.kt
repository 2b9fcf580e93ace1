/*
 * Exposes NamedEntry2Serializer through the serializer property and returns that same object on
 * every access.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj
import kotlin.jvm.internal.DefaultConstructorMarker

class SerializerHolder3 private constructor() {

    constructor(marker: DefaultConstructorMarker?) : this()

    val serializer: Gj<NamedEntry2>
        get() = NamedEntry2Serializer
}
