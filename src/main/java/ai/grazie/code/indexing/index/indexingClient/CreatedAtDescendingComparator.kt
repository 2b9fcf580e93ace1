/*
 * Orders snapshot metadata newest first by comparing createdAt with the arguments swapped.
 */
package ai.grazie.code.indexing.index.indexingClient

import ai.grazie.code.indexing.model.snapshot.SnapshotMetadata
import kotlin.time.ExperimentalTime

@OptIn(ExperimentalTime::class)
internal class CreatedAtDescendingComparator : Comparator<SnapshotMetadata> {
    /**
     * If a.createdAt is 5 and b.createdAt is 9, the result is positive, so b sorts first.
     */
    override fun compare(a: SnapshotMetadata, b: SnapshotMetadata): Int = compareValues(b.createdAt, a.createdAt)
}
