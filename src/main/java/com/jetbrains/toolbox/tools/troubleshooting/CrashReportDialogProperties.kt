/*
 * Declares an entity with one required Boolean, attachDiagnostics, that the dialog reads through a
 * property delegate.
 */
package com.jetbrains.toolbox.tools.troubleshooting

import com.jetbrains.rhizomedb.Entity
import fleet.kernel.DurableEntityType
import kotlinx.serialization.builtins.serializer

/**
 * Properties for showing a dialog with diagnostics options.
 */
class CrashReportDialogProperties(override val eid: Int) : Entity {
  val attachDiagnostics by attachDiagnosticsAttr

  companion object : DurableEntityType<CrashReportDialogProperties>(
    CrashReportDialogProperties::class,
    ::CrashReportDialogProperties
  ) {
    /**
     * The attribute is stored under the key "attachDiagnostics" and uses the Boolean serializer.
     */
    private val attachDiagnosticsAttr: Required<Boolean> = requiredValue("attachDiagnostics", Boolean.serializer())
  }
}
