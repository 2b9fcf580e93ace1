/*
 * Hands out KeyValueEntrySerializer from serializer(); the public marker constructor simply
 * delegates to the private no-argument one.
 */
package com.jetbrains.toolbox.serialization

import kotlin.jvm.internal.DefaultConstructorMarker
import kotlinx.serialization.KSerializer

public class KeyValueEntryCompanion private constructor() {
    public constructor(marker: DefaultConstructorMarker?) : this()

    public fun serializer(): KSerializer<KeyValueEntry> = KeyValueEntrySerializer
}
