/*
 * A class with no state; code outside it can build one only through the marker-taking constructor.
 */
package com.jetbrains.toolbox.serialization

import kotlin.jvm.internal.DefaultConstructorMarker

class SerializerCompanion private constructor() {
    constructor(marker: DefaultConstructorMarker?) : this()
}
