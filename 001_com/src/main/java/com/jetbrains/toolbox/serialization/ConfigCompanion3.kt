/*
 * A stateless class whose public constructor ignores its marker and delegates to the private one.
 */
package com.jetbrains.toolbox.serialization

import kotlin.jvm.internal.DefaultConstructorMarker

class ConfigCompanion3 private constructor() {
    constructor(marker: DefaultConstructorMarker?) : this()
}
