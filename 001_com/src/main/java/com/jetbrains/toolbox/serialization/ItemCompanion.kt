/*
 * Companion holder for InstallConfig whose serializer() always returns the ItemSerializer5 object.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj
import kotlin.jvm.internal.DefaultConstructorMarker

class ItemCompanion private constructor() {
    constructor(marker: DefaultConstructorMarker?) : this()

    fun serializer(): Gj<InstallConfig> {
        return ItemSerializer5
    }
}
