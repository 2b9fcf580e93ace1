/*
 * Adapts a workspace provider to the embedding workspace interface. Exclusion checks pass straight
 * through, and each request for a traversal filter collects the current workspace roots and builds
 * a new ignore-file filter over them. Instances come only from the factory methods, which wrap the
 * adapter in WorkspaceProviderWithIgnore.
 */
package ai.grazie.code.indexing.ce.impl

import ai.grazie.code.files.jvm.JVMWorkspaceProvider
import ai.grazie.code.files.model.WorkspaceProvider
import ai.grazie.code.indexing.ce.model.EmbTraversalFilter
import ai.grazie.code.indexing.ce.model.EmbWorkspaceProvider
import ai.grazie.code.indexing.vcs.ce.backport.WorkspaceProviderWithIgnore
import ai.koog.rag.base.files.FileSystemProvider
import ai.koog.rag.base.files.JVMFileSystemProvider
import java.nio.file.Path
import kotlinx.coroutines.flow.toSet

internal class EmbWorkspaceProviderImpl private constructor(
    private val workspaceProvider: WorkspaceProvider<Path>,
    private val fileSystemProvider: FileSystemProvider.ReadOnly<Path>,
) : EmbWorkspaceProvider<Path> {

    override suspend fun getTraversalFilter(): EmbTraversalFilter<Path> {
        // Collecting the roots flow here gives each call the roots as they are at that moment, and
        // the returned filter keeps that snapshot.
        val roots = workspaceProvider.workspaceRoots().toSet()
        return EmbTraversalFilterImpl(roots, fileSystemProvider)
    }

    override suspend fun isExcluded(path: Path): Boolean =
        workspaceProvider.isExcluded(path)

    companion object {
        fun create(
            workspaceProvider: WorkspaceProvider<Path>,
            fileSystemProvider: FileSystemProvider.ReadOnly<Path> = JVMFileSystemProvider.ReadOnly
        ): EmbWorkspaceProvider<Path> =
            WorkspaceProviderWithIgnore(EmbWorkspaceProviderImpl(workspaceProvider, fileSystemProvider))

        // Treats the single given path as the only workspace root and uses the default read-only
        // JVM file system provider.
        fun create(path: Path): EmbWorkspaceProvider<Path> =
            create(JVMWorkspaceProvider(setOf(path)))
    }
}
