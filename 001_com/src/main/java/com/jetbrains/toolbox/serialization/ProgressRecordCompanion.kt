/*
 * Holds the companion's serializer() entry point, which returns the shared
 * ProgressRecordSerializer object for ArtifactInfo values.
 */
package com.jetbrains.toolbox.serialization

import kotlin.jvm.internal.DefaultConstructorMarker
import kotlinx.serialization.KSerializer

class ProgressRecordCompanion private constructor() {
    constructor(marker: DefaultConstructorMarker?) : this()

    fun serializer(): KSerializer<ArtifactInfo> = ProgressRecordSerializer
}
