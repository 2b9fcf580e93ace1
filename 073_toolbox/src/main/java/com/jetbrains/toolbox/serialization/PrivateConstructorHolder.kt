/*
 * Has only a private constructor, reached through an overload that ignores its marker.
 */
package com.jetbrains.toolbox.serialization

import kotlin.jvm.internal.DefaultConstructorMarker

class PrivateConstructorHolder private constructor() {
    constructor(marker: DefaultConstructorMarker?) : this()
}
