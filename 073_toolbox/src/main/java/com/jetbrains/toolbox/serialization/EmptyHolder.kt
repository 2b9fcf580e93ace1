/*
 * Holds no state; instances can be made only through the constructor taking a marker.
 */
package com.jetbrains.toolbox.serialization

import kotlin.jvm.internal.DefaultConstructorMarker

class EmptyHolder private constructor() {
    constructor(marker: DefaultConstructorMarker?) : this()
}
