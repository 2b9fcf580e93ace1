/*
 * Decides whether a path is hidden during traversal. It builds a filter once from the top-level
 * ignore files of the given roots, then passes each query to that filter with the same file system
 * provider.
 */
package ai.grazie.code.indexing.ce.impl

import ai.grazie.code.files.model.ignore.createTopLevelDotIgnoreFilter
import ai.grazie.code.files.model.ignore.toTraversalFilter
import ai.grazie.code.indexing.ce.model.EmbTraversalFilter
import ai.koog.rag.base.files.FileSystemProvider
import ai.koog.rag.base.files.filter.TraversalFilter
import java.nio.file.Path

internal class EmbTraversalFilterImpl(
    private val roots: Set<Path>,
    private val fileSystemProvider: FileSystemProvider.ReadOnly<Path>,
) : EmbTraversalFilter<Path> {

    // Built lazily on the first call to hide
    private var filter: TraversalFilter<Path>? = null

    override suspend fun hide(path: Path): Boolean {
        // Later calls reuse the filter built here, so changes to ignore files after the first call
        // are not seen.
        if (filter == null) {
            filter = createTopLevelDotIgnoreFilter(roots, fileSystemProvider).toTraversalFilter()
        }
        // The filter reads files through the same provider that was used to build it.
        return filter!!.hide(path, fileSystemProvider)
    }
}
