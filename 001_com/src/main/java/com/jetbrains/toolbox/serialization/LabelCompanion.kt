/*
 * Declares an empty class whose public constructor ignores its marker argument.
 */
package com.jetbrains.toolbox.serialization

import kotlin.jvm.internal.DefaultConstructorMarker

class LabelCompanion private constructor() {
    constructor(marker: DefaultConstructorMarker?) : this()
}
