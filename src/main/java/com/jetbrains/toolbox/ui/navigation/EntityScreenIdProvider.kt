package com.jetbrains.toolbox.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.toolbox.rhizome.ui.IdProvider
import com.jetbrains.toolbox.rhizome.ui.captureId

/**
 * The class that extends types of screens by entity information and hence allows to create multiple instances of the same screen per id
 */
internal class EntityScreenIdProvider private constructor(
    private val entityIdProvider: IdProvider<String>
) : IdProvider<String> {

    override fun get(): String {
        return entityIdProvider.get()
    }

    companion object{

        @Composable
        fun create(entity: Entity): EntityScreenIdProvider {
            // Keyed on the entity, so the id lambda is rebuilt only when the entity changes. An
            // eid of 42 gives the id "entity-42".
            val entityScreenId = remember(entity) { { "entity-${entity.eid}" } }
            return EntityScreenIdProvider(captureId(entityScreenId))
        }
    }
}
