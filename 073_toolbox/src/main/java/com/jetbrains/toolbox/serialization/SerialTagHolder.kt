/*
 * Declares an empty class; its public constructor discards the marker and delegates privately.
 */
package com.jetbrains.toolbox.serialization

import kotlin.jvm.internal.DefaultConstructorMarker

// Member-less companion-style holder.
class SerialTagHolder private constructor() {

  constructor(marker: DefaultConstructorMarker?) : this()
}
