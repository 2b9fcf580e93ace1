/*
 * Chooses a subtree summary type per path; the result may be null.
 */
package ai.grazie.code.indexing.index.raptor

import java.nio.file.Path

interface RaptorPathFilter {
  suspend fun shouldIndex(path: Path): RaptorSubtreeSummaryType?
}
