/*
 * Marker type whose only public constructor takes a nullable marker argument and ignores it.
 */
package com.jetbrains.toolbox.model

import kotlin.jvm.internal.DefaultConstructorMarker

class ConstructorMarker private constructor() {
    constructor(marker: DefaultConstructorMarker?) : this()
}
