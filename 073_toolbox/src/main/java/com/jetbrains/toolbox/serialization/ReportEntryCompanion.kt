/*
 * Exposes ReportEntrySerializer through an instance whose constructor is internal.
 */
package com.jetbrains.toolbox.serialization

import c.b.KSerializer

class ReportEntryCompanion internal constructor() {
    @Suppress("DEPRECATION_ERROR")
    fun getSerializer(): KSerializer<ReportEntry> = ReportEntrySerializer
}
