/*
 * Carries no state; its only public constructor takes a DefaultConstructorMarker.
 */
package com.jetbrains.toolbox.serialization

import kotlin.jvm.internal.DefaultConstructorMarker

class EmptyHolder2 private constructor() {

    constructor(marker: DefaultConstructorMarker?) : this()
}
