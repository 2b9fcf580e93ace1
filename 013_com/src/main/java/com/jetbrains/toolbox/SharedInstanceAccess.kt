/*
 * Can only be built through the marker-taking constructor. Its instance property always returns
 * NamedVersion.empty.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.DefaultConstructorMarker

class SharedInstanceAccess private constructor() {
  constructor(marker: DefaultConstructorMarker?) : this()

  val instance: NamedVersion
    get() = NamedVersion.empty
}
