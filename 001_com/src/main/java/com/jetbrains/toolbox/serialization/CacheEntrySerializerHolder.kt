/*
 * Hands out the CacheEntrySerializer object as the LaunchRecord serializer, and the marker
 * constructor only delegates.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj
import kotlin.jvm.internal.DefaultConstructorMarker

class CacheEntrySerializerHolder private constructor() {
   constructor(marker: DefaultConstructorMarker?) : this()

   fun serializer(): Gj<LaunchRecord> {
      return CacheEntrySerializer as Gj<LaunchRecord>;
   }
}
