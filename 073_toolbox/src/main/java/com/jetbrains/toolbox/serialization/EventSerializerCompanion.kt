/*
 * Returns the shared EventSerializer from serializer(); the public constructor takes a
 * DefaultConstructorMarker and delegates to the private one.
 */
package com.jetbrains.toolbox.serialization

import c.b.KSerializer
import kotlin.jvm.internal.DefaultConstructorMarker

class EventSerializerCompanion private constructor() {
    constructor(marker: DefaultConstructorMarker?) : this()

    fun serializer(): KSerializer<UpdateInfo> {
        return EventSerializer
    }
}
