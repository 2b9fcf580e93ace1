package com.jetbrains.toolbox.ui.widget.registry

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.toolbox.ui.widget.spec.WidgetOnboardingActionRenderer

/**
 * One row per registered onboarding action of the widget. All attributes are transient;
 * `actionId` is `UNIQUE` indexed, and [order] places the action among the others.
 */
class WidgetOnboardingActionEntity(override val eid: EID) : Entity {

  val actionId: String by actionIdAttr

  val order: Int by orderAttr

  val renderer: WidgetOnboardingActionRenderer by rendererAttr

  companion object : EntityType<WidgetOnboardingActionEntity>(WidgetOnboardingActionEntity::class, ::WidgetOnboardingActionEntity) {
    private val actionIdAttr = requiredTransient<String>("actionId", Indexing.UNIQUE)
    private val orderAttr = requiredTransient<Int>("order")
    private val rendererAttr = requiredTransient<WidgetOnboardingActionRenderer>("renderer")

    /** Creates the entity that enrolls an onboarding action. */
    fun register(
      scope: ChangeScope,
      actionId: String,
      order: Int,
      renderer: WidgetOnboardingActionRenderer,
    ): WidgetOnboardingActionEntity = with(scope) {
      new {
        it[actionIdAttr] = actionId
        it[orderAttr] = order
        it[rendererAttr] = renderer
      }
    }
  }
}

/** Ids of the onboarding actions the program itself registers. */
object WellKnownOnboardingActionIds {
  const val remoteDev: String = "remoteDev"
  const val browseTools: String = "browseTools"
}
