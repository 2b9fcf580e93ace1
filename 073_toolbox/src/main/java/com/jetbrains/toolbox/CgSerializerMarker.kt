/*
 * Holds only a private constructor, reachable through a DefaultConstructorMarker overload.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.DefaultConstructorMarker

class CgSerializerMarker private constructor() {
    constructor(marker: DefaultConstructorMarker?) : this()
}
