/*
 * Has only constructors: the marker-taking one delegates to the private one.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.DefaultConstructorMarker

class PayloadSerializerAccess private constructor() {
    constructor(marker: DefaultConstructorMarker?) : this()
}
