/*
 * Bundles a text item with its source positions, item type, timestamp and sha.
 */
package ai.grazie.code.indexing.model.commit

import ai.grazie.code.indexing.model.IndexItemType
import ai.grazie.code.indexing.model.SourcePosition
import kotlinx.serialization.Serializable

/**
 * Every property is private with no accessors, so the kotlinx serializer is what reads them.
 */
@Serializable
class CommitItemToIndex(
    private val data: String,
    private val pos: List<SourcePosition>,
    private val type: IndexItemType,
    private val timestamp: Long,
    private val sha: String
)
