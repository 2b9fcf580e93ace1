package com.jetbrains.toolbox

import kotlin.jvm.internal.DefaultConstructorMarker

/**
 * Its no-argument constructor is private; the public overload takes a DefaultConstructorMarker.
 */
class CiSerializerMarker private constructor() {
    constructor(marker: DefaultConstructorMarker?) : this()
}
