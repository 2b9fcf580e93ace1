/*
 * Declares a class that can be created only through its secondary constructor, which ignores the
 * marker.
 */
package com.jetbrains.toolbox.serialization

import kotlin.jvm.internal.DefaultConstructorMarker

class SerializersHelper private constructor() {
    constructor(marker: DefaultConstructorMarker?) : this()
}
