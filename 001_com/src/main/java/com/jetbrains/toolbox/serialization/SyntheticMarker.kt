/*
 * Empty class that can only be built through the overload whose marker argument is ignored.
 */
package com.jetbrains.toolbox.serialization

import kotlin.jvm.internal.DefaultConstructorMarker

class SyntheticMarker private constructor() {
    constructor(marker: DefaultConstructorMarker?) : this()
}
