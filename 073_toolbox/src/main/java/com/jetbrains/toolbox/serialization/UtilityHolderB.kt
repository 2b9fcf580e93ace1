/*
 * Holds no state; the marker constructor just delegates to the private one.
 */
package com.jetbrains.toolbox.serialization

import kotlin.jvm.internal.DefaultConstructorMarker

class MarkerCompanion private constructor() {
  constructor(marker: DefaultConstructorMarker?) : this()
}
