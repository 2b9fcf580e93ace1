package ai.grazie.code.files.jvm

import ai.grazie.code.files.model.WorkspaceProvider
import ai.koog.rag.base.files.JVMFileSystemProvider
import ai.koog.rag.base.files.filter.TraversalFilter
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow

/**
 * Workspace provider for JVM environments backed by a fixed set of root directories.
 * Hidden files and paths hidden by the given [TraversalFilter] are treated as excluded.
 */
public class JVMWorkspaceProvider(
    private val roots: Set<Path>,
    private val filter: TraversalFilter<Path> = TraversalFilter.any(),
) : WorkspaceProvider<Path> {

    private val normalizedToOriginalRoots : Map<Path, Path>

    init {
        // Roots normalizing to the same absolute path keep only the last original.
        normalizedToOriginalRoots = roots.associateBy { it.toAbsolutePath().normalize() }

        // Construction fails with IllegalArgumentException if any root is not an existing
        // directory.
        roots.forEach { require(Files.isDirectory(it)) { "$it is not a directory" } }
    }

    override suspend fun workspaceRoots(): Flow<Path> = roots.asFlow()

    /**
     * Hidden files are excluded without consulting the filter.
     */
    override suspend fun isExcluded(path: Path): Boolean =
        Files.isHidden(path) || filter.hide(path, JVMFileSystemProvider.ReadOnly)
}
