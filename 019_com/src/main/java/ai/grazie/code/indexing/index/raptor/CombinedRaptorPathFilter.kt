/*
 * Merges the verdicts of several path filters by taking the highest-priority one, and counts
 * checked, skipped and simplified paths for toString.
 */
package ai.grazie.code.indexing.index.raptor

import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger

class CombinedRaptorPathFilter(private vararg val filters: RaptorPathFilter): RaptorPathFilter {
    private val skipped = AtomicInteger(0)
    private val simplified = AtomicInteger(0)
    private val total = AtomicInteger(0)

    override suspend fun shouldIndex(path: Path): RaptorSubtreeSummaryType {
        // Every filter is consulted, even after one returns the top priority.
        val types = filters.map { it.shouldIndex(path) }
        // Ties go to the earliest filter; with no filters, maxBy throws NoSuchElementException.
        val out = types.maxBy { it.priority }
        if (out == RaptorSubtreeSummaryType.None) {
            skipped.incrementAndGet()
        }
        if (out is RaptorSubtreeSummaryType.AsTree) {
            simplified.incrementAndGet()
        }
        total.incrementAndGet()
        return out
    }

    override fun toString(): String {
        return "total: ${total.get()}, skipped: ${skipped.get()}, simplified: ${simplified.get()}"
    }
}
