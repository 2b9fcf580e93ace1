/*
 * Exposes a public constructor taking a DefaultConstructorMarker, which it ignores and forwards to
 * the private no-argument one.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.DefaultConstructorMarker

internal class SyntheticCtorMarker private constructor() {
  constructor(@Suppress("UNUSED_PARAMETER") marker: DefaultConstructorMarker?) : this()
}
