/*
 * Its private no-argument constructor is reachable only through the public one taking a
 * DefaultConstructorMarker.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.DefaultConstructorMarker

public class CtorBridgeOne {
  private constructor()

  public constructor(marker: DefaultConstructorMarker?) : this()
}
