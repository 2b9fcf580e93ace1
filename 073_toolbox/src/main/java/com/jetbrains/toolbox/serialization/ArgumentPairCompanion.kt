/*
 * A class with only a private constructor and a marker overload.
 */
package com.jetbrains.toolbox.serialization

import kotlin.jvm.internal.DefaultConstructorMarker

class ArgumentPairCompanion private constructor() {
    constructor(marker: DefaultConstructorMarker?) : this()
}
