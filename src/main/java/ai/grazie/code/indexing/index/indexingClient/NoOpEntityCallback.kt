/*
 * Provides an entity callback that does nothing.
 */
package ai.grazie.code.indexing.index.indexingClient

import ai.grazie.code.indexing.model.index.IndexableEntity
import java.nio.file.Path

internal class NoOpEntityCallback {
    /**
     * Ignores both the file and its entities, so calling it has no effect.
     */
    suspend operator fun invoke(file: Path, entities: List<IndexableEntity>) {}
}
