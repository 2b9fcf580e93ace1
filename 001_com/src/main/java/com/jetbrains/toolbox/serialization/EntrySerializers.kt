/*
 * Hands out EntrySerializer2 as the DownloadConfig serializer through getSerializer and holds no
 * state.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj
import kotlin.jvm.internal.DefaultConstructorMarker

class EntrySerializers private constructor() {

    constructor(marker: DefaultConstructorMarker?) : this()

    fun getSerializer(): Gj<DownloadConfig> {
        return EntrySerializer2
    }
}
