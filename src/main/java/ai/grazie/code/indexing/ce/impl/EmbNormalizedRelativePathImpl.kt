/*
 * Holds a relative path that is always stored with "/" separators, so the same value compares
 * equal across platforms. It can be built from a string or from a Git relative path, and it
 * supports parent lookup and prefix-based containment.
 */
package ai.grazie.code.indexing.ce.impl

import ai.grazie.code.indexing.ce.model.EmbNormalizedRelativePath
import ai.grazie.code.vcs.model.GitRelativePath
import java.nio.file.FileSystems
import java.nio.file.Path

/**
 * Represents a relative path with normalized file separator (cross-platform compatible).
 * See [EmbNormalizedRelativePath] for details.
 */
internal open class EmbNormalizedRelativePathImpl : EmbRelativePathAbstract, EmbNormalizedRelativePath<Path> {
    val pathSeparator: String = "/"

    final override val path: String

    constructor(gitRelativePath: GitRelativePath<Path>) : this(gitRelativePath.path)

    /**
     * Native separators become "/" and one trailing "/" is removed, so on a backslash platform
     * "a\b\" becomes "a/b".
     */
    constructor(relativePath: String) : super() {
        this.path = relativePath
            .replace(FileSystems.getDefault().separator, pathSeparator)
            .removeSuffix(pathSeparator)
    }

    /**
     * A path with no "/" gives the empty path, which contains every other path.
     */
    override fun getParentDirectory(): EmbNormalizedRelativePathImpl =
        EmbNormalizedRelativePathImpl(path.substringBeforeLast(pathSeparator, ""))

    override fun contains(other: EmbNormalizedRelativePath<Path>): Boolean =
        EmbNormalizedRelativePathImpl(other.path).path.let {
            it == this.path || this.path.isEmpty() || it.startsWith(this.path + pathSeparator)
        }
}
