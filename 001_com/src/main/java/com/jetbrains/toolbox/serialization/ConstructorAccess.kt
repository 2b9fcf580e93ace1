/*
 * Only its public constructor can create instances; that constructor ignores its nullable marker
 * and delegates to the private no-argument one.
 */
package com.jetbrains.toolbox.serialization

import kotlin.jvm.internal.DefaultConstructorMarker

class ConstructorAccess private constructor() {
    constructor(marker: DefaultConstructorMarker?) : this()
}
