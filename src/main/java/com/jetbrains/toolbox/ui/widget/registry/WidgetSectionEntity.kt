package com.jetbrains.toolbox.ui.widget.registry

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.ui.widget.model.SectionId
import com.jetbrains.toolbox.ui.widget.model.WidgetTabPresentation
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionOrder
import com.jetbrains.toolbox.ui.widget.spec.WidgetSectionRenderer

/**
 * One row per registered section. All attributes are transient;
 * `sectionId` is `UNIQUE` indexed so sections can be looked up by id.
 */
class WidgetSectionEntity(override val eid: EID) : Entity {

    val sectionId: SectionId by sectionIdAttr

    val tabPresentation: WidgetTabPresentation by tabPresentationAttr

    val renderer: WidgetSectionRenderer by rendererAttr

    /**
     * This placement can be relative: After and Before name another section by its SectionId.
     */
    val order: WidgetSectionOrder by orderAttr

    /** Whether the section currently has something to show; defaults to `true`. */
    val hasContent: Boolean by hasContentAttr

    /** Flip the "this section has something to show" flag. */
    context(_: ChangeScope)
    fun updateHasContent(hasContent: Boolean) {
        // A ChangeScope is needed because writes happen only inside a change. The other attributes
        // are private and have no updater, so they keep their registered values.
        this[hasContentAttr] = hasContent
    }

    companion object : EntityType<WidgetSectionEntity>(WidgetSectionEntity::class, ::WidgetSectionEntity) {

        /** `UNIQUE` so a section can be found by its id. */
        private val sectionIdAttr: Required<SectionId> =
            requiredTransient("sectionId", Indexing.UNIQUE)

        private val tabPresentationAttr: Required<WidgetTabPresentation> =
            requiredTransient("tabPresentation")

        private val rendererAttr: Required<WidgetSectionRenderer> =
            requiredTransient("renderer")

        private val orderAttr: Required<WidgetSectionOrder> =
            requiredTransient("order")

        /**
         * The `true` fallback is used only when hasContent is never written. register always
         * writes it, so callers of register choose the starting value.
         */
        private val hasContentAttr: Required<Boolean> =
            requiredTransient("hasContent") { true }

        /** Creates the entity that enrolls a section. */
        context(_: ChangeScope)
        fun register(
            sectionId: SectionId,
            tabPresentation: WidgetTabPresentation,
            renderer: WidgetSectionRenderer,
            order: WidgetSectionOrder,
            hasContent: Boolean,
        ): WidgetSectionEntity {
            // Every attribute is set in the same `new` block that creates the entity. Because
            // sectionId is UNIQUE indexed, each id should be registered once, and forId relies
            // on that when it takes the first match.
            return new {
                it[sectionIdAttr] = sectionId
                it[tabPresentationAttr] = tabPresentation
                it[rendererAttr] = renderer
                it[orderAttr] = order
                it[hasContentAttr] = hasContent
            }
        }

        /** Look up a registered section by id. Returns `null` when not registered. */
        fun forId(sectionId: SectionId): WidgetSectionEntity? =
            entities(sectionIdAttr, sectionId).firstOrNull()

        /** Peek the title for a [SectionId]; `null` when the section isn't registered. */
        fun titleFor(sectionId: SectionId): LocalizableString? =
            forId(sectionId)?.tabPresentation?.title
    }
}
