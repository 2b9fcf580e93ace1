/*
 * Instances can only be made through the marker constructor, which ignores its argument.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.DefaultConstructorMarker

class NoArgConstructorHolder private constructor() {
  constructor(marker: DefaultConstructorMarker?) : this()
}
