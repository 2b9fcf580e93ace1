/*
 * Keeps one catalog filter entity, created on first write, whose optional tag the catalog reads.
 */
package com.jetbrains.toolbox.feature.academy.ui.data

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.set

/** The course catalog's filter: the tag the catalog opens narrowed to, or none after a reset. */
class CatalogFilterEntity(override val eid: EID) : Entity {
  internal val tag: Tag? by tagAttr

  companion object : EntityType<CatalogFilterEntity>(CatalogFilterEntity::class, ::CatalogFilterEntity) {
    private val tagAttr = optionalTransient<Tag>("tag")

    /**
     * Reuses the entity that singleOrNull finds, or else creates one, so reset or setTag works
     * even before any filter exists.
     */
    private fun ensure(scope: ChangeScope): CatalogFilterEntity = singleOrNull() ?: with(scope) { new {} }

    /**
     * Writing null clears the optional attribute, so tag reads as null.
     */
    fun reset(scope: ChangeScope) = with(scope) { ensure(scope)[tagAttr] = null }

    internal fun setTag(scope: ChangeScope, tag: Tag) = with(scope) { ensure(scope)[tagAttr] = tag }
  }
}
