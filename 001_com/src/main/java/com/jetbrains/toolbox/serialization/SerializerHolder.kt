/*
 * Returns the singleton ObjectSerializer as the KSerializer used for ToolEntry.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.KSerializer

object SerializerHolder {
   fun serializer(): KSerializer<ToolEntry> {
      return ObjectSerializer
   }
}
