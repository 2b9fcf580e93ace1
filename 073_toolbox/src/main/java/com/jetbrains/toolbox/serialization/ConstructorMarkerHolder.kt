/*
 * Holds a private no-argument constructor and exposes it only through a constructor that takes a
 * DefaultConstructorMarker.
 */
package com.jetbrains.toolbox.serialization

import kotlin.jvm.internal.DefaultConstructorMarker

class ConstructorMarkerHolder private constructor() {
    constructor(constructor_marker: DefaultConstructorMarker?) : this()
}
