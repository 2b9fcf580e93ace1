package ai.grazie.code.indexing.vcs.ce.backport

import ai.grazie.code.indexing.ce.model.EmbTraversalFilter
import ai.grazie.code.indexing.ce.model.EmbWorkspaceProvider

/**
 * A workspace that also excludes what its ignore files hide: a path is excluded when the wrapped
 * workspace excludes it or its traversal filter (taken once, on the first check) hides it.
 */
class WorkspaceProviderWithIgnore<Path>(private val workspaceProvider: EmbWorkspaceProvider<Path>) : EmbWorkspaceProvider<Path> {
    private var ignoreFilter: EmbTraversalFilter<Path>? = null

    override suspend fun getTraversalFilter(): EmbTraversalFilter<Path> = workspaceProvider.getTraversalFilter()

    override suspend fun isExcluded(path: Path): Boolean =
        workspaceProvider.isExcluded(path) || (ignoreFilter ?: getTraversalFilter().also { ignoreFilter = it }).hide(path)
}
