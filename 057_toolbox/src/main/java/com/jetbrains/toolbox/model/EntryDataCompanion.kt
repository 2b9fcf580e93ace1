/*
 * Companion holder whose serializer() returns the EntryDataSerializer object for EntryData values.
 */
package com.jetbrains.toolbox.model

import c.b.KSerializer
import kotlin.jvm.internal.DefaultConstructorMarker

class EntryDataCompanion private constructor() {
    constructor(marker: DefaultConstructorMarker?) : this()

    fun serializer(): KSerializer<EntryData> {
        return EntryDataSerializer
    }
}
