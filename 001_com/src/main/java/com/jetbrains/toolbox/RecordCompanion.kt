/*
 * Hands out RecordSerializer as the serializer for AppSettings; its constructor is private.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.KSerializer

class RecordCompanion private constructor() {
  @Suppress("DEPRECATION_ERROR")
  fun serializer(): KSerializer<AppSettings> {
    return RecordSerializer
  }
}
