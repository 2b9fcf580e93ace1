/*
 * PrivateHolder is built only through the public constructor, which ignores its marker and
 * delegates to the private no-argument one.
 */
package com.jetbrains.toolbox.serialization

import kotlin.jvm.internal.DefaultConstructorMarker

class PrivateHolder private constructor() {
    constructor(marker: DefaultConstructorMarker?) : this()
}
