/*
 * Empty marker class; its public constructor ignores the argument and delegates privately.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.DefaultConstructorMarker

public final class PrivateConstructorMarker private constructor() {
   public constructor(marker: DefaultConstructorMarker?) : this()
}
