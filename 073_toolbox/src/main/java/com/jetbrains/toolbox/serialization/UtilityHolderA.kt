/*
 * Stateless class; its public constructor ignores the marker argument entirely.
 */
package com.jetbrains.toolbox.serialization

import kotlin.jvm.internal.DefaultConstructorMarker

class StatelessCompanion private constructor() {
  constructor(marker: DefaultConstructorMarker?) : this()
}
