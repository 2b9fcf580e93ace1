/*
 * Keeps the freeze report dialog's two flags, whether details are expanded and whether diagnostics
 * are attached, as a single durable rhizome entity. Values are read through attribute delegates
 * and written only inside a ChangeScope. The suspend senders wrap those writes in a change run on
 * the given context.
 */
package com.jetbrains.toolbox.tools.troubleshooting

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.rhizome.toolboxStorageKey
import fleet.kernel.Durable
import fleet.kernel.DurableEntityType
import fleet.kernel.change
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext
import fleet.kernel.rebase.shared
import kotlinx.serialization.builtins.serializer

class FreezeReportDialogProperties(override val eid: Int) : Entity {

  /**
   * Reads the required attribute from the database; both flags start false when the entity is
   * created.
   */
  val infoExpanded: Boolean by infoExpandedAttr

  val attachDiagnostics: Boolean by attachDiagnosticsAttr

  /**
   * Needs a ChangeScope, so it can only run inside a change.
   */
  fun updateInfoExpanded(changeScope: ChangeScope, value: Boolean) {
    changeScope[this, infoExpandedAttr] = value
  }

  fun updateAttachDiagnostics(changeScope: ChangeScope, value: Boolean) {
    changeScope[this, attachDiagnosticsAttr] = value
  }

  /** Stores the dialog's diagnostics choice, in a change run in [rhizomeContext]. */
  suspend fun sendAttachDiagnostics(rhizomeContext: CoroutineContext, value: Boolean) {
    withContext(rhizomeContext) { change { updateAttachDiagnostics(this, value) } }
  }

  /** Stores whether the dialog's details are expanded, in a change run in [rhizomeContext]. */
  suspend fun setInfoExpanded(rhizomeContext: CoroutineContext, value: Boolean) {
    withContext(rhizomeContext) { change { updateInfoExpanded(this, value) } }
  }

  companion object : DurableEntityType<FreezeReportDialogProperties>(FreezeReportDialogProperties::class, ::FreezeReportDialogProperties) {
    private val infoExpandedAttr = requiredValue("infoExpanded", Boolean.serializer())
    private val attachDiagnosticsAttr = requiredValue("attachDiagnostics", Boolean.serializer())

    /**
     * The fast path reads without a change. The second singleOrNull inside the change reuses an
     * entity created after the first check instead of creating another.
     */
    suspend fun instance(): FreezeReportDialogProperties {
      return singleOrNull() ?: change {
        singleOrNull() ?: create()
      }
    }

    private fun ChangeScope.create(): FreezeReportDialogProperties {
      return shared {
        FreezeReportDialogProperties.new {
          // Required values are all set at creation: both flags start false, and the storage key
          // marks the entity with the toolbox storage key.
          it[infoExpandedAttr] = false
          it[attachDiagnosticsAttr] = false
          it[Durable.storageKeyAttr] = toolboxStorageKey
        }
      }
    }
  }
}
