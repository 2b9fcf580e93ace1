/*
 * Gives NamedValue's companion access to NamedValueSerializer; the serializer property returns
 * that one shared object every time.
 */
package com.jetbrains.toolbox

import c.b.Gj
import kotlin.jvm.internal.DefaultConstructorMarker

public final class NamedValueCompanion private constructor() {
   public constructor(marker: DefaultConstructorMarker?) : this()

   public final val serializer: Gj<NamedValue>
      get() {
         return NamedValueSerializer
      }
}
