/*
 * Empty holder whose only public constructor takes an ignored marker.
 */
package com.jetbrains.toolbox.serialization

import kotlin.jvm.internal.DefaultConstructorMarker

class AppConfigCompanion private constructor() {
    constructor(marker: DefaultConstructorMarker?) : this()
}
