/*
 * Empty holder whose only public constructor takes an ignored marker.
 */
package com.jetbrains.toolbox.serialization

import kotlin.jvm.internal.DefaultConstructorMarker

class StringTripleCompanion private constructor() {
    constructor(marker: DefaultConstructorMarker?) : this()
}
