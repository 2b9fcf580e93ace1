/*
 * Exposes ItemSerializer as the Go serializer for InstallRecord.
 */
package com.jetbrains.toolbox

import b.b.Go

object ItemCompanion {
    // ---- Go serializer accessor ----
    fun serializer(): Go<InstallRecord> = ItemSerializer
}
