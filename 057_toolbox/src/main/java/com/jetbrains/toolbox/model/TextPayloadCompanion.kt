/*
 * Companion holder whose serializer() returns the TextPayloadSerializer object for TextPayload
 * values.
 */
package com.jetbrains.toolbox.model

import c.b.KSerializer
import kotlin.jvm.internal.DefaultConstructorMarker

class TextPayloadCompanion private constructor() {
    constructor(marker: DefaultConstructorMarker?) : this()

    fun serializer(): KSerializer<TextPayload> {
        return TextPayloadSerializer
    }
}
