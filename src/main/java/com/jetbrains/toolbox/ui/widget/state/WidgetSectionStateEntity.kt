package com.jetbrains.toolbox.ui.widget.state

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.ui.widget.model.SectionId

/**
 * What the widget keeps about one section apart from its registration: whether the user has it
 * switched on, and whether an external (enterprise) policy allows it.
 */
class WidgetSectionStateEntity(override val eid: EID) : Entity {

  val sectionId: SectionId by sectionIdAttr

  /** The user's own switch for the section; `true` until switched off. */
  val enabled: Boolean by enabledAttr

  /** Whether an external policy lets the section show; `true` until a policy says otherwise. */
  val allowedByExternalPolicy: Boolean by allowedByExternalPolicyAttr

  context(_: ChangeScope)
  fun setEnabled(enabled: Boolean) {
    this[enabledAttr] = enabled
  }

  context(_: ChangeScope)
  fun setAllowedByExternalPolicy(allowed: Boolean) {
    this[allowedByExternalPolicyAttr] = allowed
  }

  companion object : EntityType<WidgetSectionStateEntity>(WidgetSectionStateEntity::class, ::WidgetSectionStateEntity) {
    /** One state per section. */
    private val sectionIdAttr = requiredTransient<SectionId>("sectionId", Indexing.UNIQUE)
    private val enabledAttr = requiredTransient<Boolean>("enabled") { true }
    private val allowedByExternalPolicyAttr = requiredTransient<Boolean>("allowedByExternalPolicy") { true }

    /** The state of [sectionId]; `null` while the section has none. */
    fun find(sectionId: SectionId): WidgetSectionStateEntity? = sectionIdAttr.entity(sectionId)
  }
}
