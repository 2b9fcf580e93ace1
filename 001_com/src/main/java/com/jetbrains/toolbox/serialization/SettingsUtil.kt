/*
 * Defines a stateless class whose only public constructor takes an unused marker.
 */
package com.jetbrains.toolbox.serialization

import kotlin.jvm.internal.DefaultConstructorMarker

class SettingsUtil private constructor() {
    /**
     * Ignores the marker and delegates to the private constructor.
     */
    constructor(marker: DefaultConstructorMarker?) : this()
}
