/*
 * Stateless holder whose public constructor ignores the marker and delegates to the private one.
 */
package com.jetbrains.toolbox.serialization

import kotlin.jvm.internal.DefaultConstructorMarker

public class ContainerCompanion private constructor() {
    public constructor(marker: DefaultConstructorMarker?) : this()
}
