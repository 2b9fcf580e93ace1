/*
 * Defines a class that can only be created through its marker-taking constructor, which calls the
 * private one.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.DefaultConstructorMarker

class SerializerCompanion private constructor() {
    constructor(marker: DefaultConstructorMarker?) : this()
}
