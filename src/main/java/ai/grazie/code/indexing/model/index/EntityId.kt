/*
 * Identifies an entity by id, source position and source type; data-class equality compares all
 * three.
 */
package ai.grazie.code.indexing.model.index

import ai.grazie.code.indexing.model.SourcePosition

data class EntityId(
    val id: String,
    val sourcePosition: SourcePosition,
    private val sourceType: EntitySourceType = EntitySourceType.DEFAULT
)
