/*
 * Stores each catalog collection as a durable database entity keyed by a unique string id, with
 * the collection data kept in a transient attribute. Calling createOrUpdate inside a ChangeScope
 * upserts on idAttr, so a repeated id replaces the stored data on the existing entity instead of
 * adding a second one.
 */
package com.jetbrains.toolbox.feature.academy.entity

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.upsert

import fleet.kernel.DurableEntityType

import kotlinx.serialization.builtins.serializer

class CatalogCollectionEntity(override val eid: EID) : Entity {

    val id: String by idAttr
    val catalogCollectionData: CatalogCollectionData by catalogCollectionDataAttr

    companion object :
        DurableEntityType<CatalogCollectionEntity>(
            CatalogCollectionEntity::class,
            1,
            ::CatalogCollectionEntity
        ) {

        /**
         * UNIQUE indexing is what lets upsert locate an existing entity by this id.
         */
        val idAttr = requiredValue("id", String.serializer(), Indexing.UNIQUE)
        /**
         * Declared transient and given no serializer, unlike idAttr.
         */
        val catalogCollectionDataAttr = requiredTransient<CatalogCollectionData>("catalogCollectionData")

        // Inserts the collection or updates the existing one with the same id
        context(_: ChangeScope)
        fun createOrUpdate(
            id: String,
            catalogCollectionData: CatalogCollectionData
        ): CatalogCollectionEntity = upsert(this, idAttr, id) {
            // Written on every call, so a newly created entity carries the id just as a matched
            // one does.
            it[idAttr] = id
            it[catalogCollectionDataAttr] = catalogCollectionData
        }
    }


}
