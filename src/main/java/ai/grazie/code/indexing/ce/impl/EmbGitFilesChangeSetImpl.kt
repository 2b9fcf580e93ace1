/*
 * Holds the added, removed and modified paths of a Git change set as normalized relative paths,
 * built either directly or by wrapping each path of a GitFilesChangeSet.
 */
package ai.grazie.code.indexing.ce.impl

import ai.grazie.code.indexing.ce.model.EmbGitFilesChangeSet
import ai.grazie.code.indexing.ce.model.EmbNormalizedRelativePath
import ai.grazie.code.vcs.model.GitFilesChangeSet
import java.nio.file.Path

internal class EmbGitFilesChangeSetImpl(
    override val added: Set<EmbNormalizedRelativePath<Path>>,
    override val removed: Set<EmbNormalizedRelativePath<Path>>,
    override val modified: Set<EmbNormalizedRelativePath<Path>>,
) : EmbGitFilesChangeSet<Path> {
    constructor(
        gitFilesChangeSet: GitFilesChangeSet<Path>,
    ) : this(
        gitFilesChangeSet.added.map { EmbNormalizedRelativePathImpl(it) }.toSet(),
        gitFilesChangeSet.removed.map { EmbNormalizedRelativePathImpl(it) }.toSet(),
        gitFilesChangeSet.modified.map { EmbNormalizedRelativePathImpl(it) }.toSet(),
    )

    /**
     * Each category becomes the union of both sets in a fresh copy, so neither input changes. A
     * path can land in two categories, for example added here and removed in other.
     */
    fun mergeWith(other: EmbGitFilesChangeSet<Path>): EmbGitFilesChangeSet<Path> =
        EmbGitFilesChangeSetImpl(
            added.toMutableSet().also { it.addAll(other.added) },
            removed.toMutableSet().also { it.addAll(other.removed) },
            modified.toMutableSet().also { it.addAll(other.modified) },
        )
}
