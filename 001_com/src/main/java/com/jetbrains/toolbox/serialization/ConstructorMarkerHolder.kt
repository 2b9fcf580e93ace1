/*
 * Keeps the private no-argument constructor reachable through a marker-taking overload.
 */
package com.jetbrains.toolbox.serialization

import kotlin.jvm.internal.DefaultConstructorMarker

class ConstructorMarkerHolder private constructor() {
    constructor(marker: DefaultConstructorMarker?) : this()
}
