/*
 * Holds a relative path in the platform's native separator form. It can be built from a string or
 * by relativizing an absolute path against a parent, and it answers parent and containment queries
 * by string prefix.
 */
package ai.grazie.code.indexing.ce.impl

import ai.grazie.code.indexing.ce.model.EmbLocalRelativePath
import java.nio.file.FileSystems
import java.nio.file.Path

internal open class EmbLocalRelativePathImpl : EmbRelativePathAbstract, EmbLocalRelativePath<Path> {
    val pathSeparator: String = FileSystems.getDefault().separator
    final override val path: String

    constructor(pathString: String) : super() {
        // Forward slashes become the native separator and one trailing separator is dropped, so on
        // Windows "a/b/" becomes "a\b".
        this.path = pathString.replace("/", pathSeparator).removeSuffix(pathSeparator)
    }

    constructor(parent: Path, absolutePath: Path) : this(parent.relativize(absolutePath).toString())

    /**
     * A path with no separator gives the empty path, which stands for the root.
     */
    override fun getParentDirectory(): EmbLocalRelativePathImpl =
        EmbLocalRelativePathImpl(path.substringBeforeLast(pathSeparator, ""))

    /**
     * An empty path contains everything, and the appended separator keeps "src" from containing
     * "srcx".
     */
    override fun contains(other: EmbLocalRelativePath<Path>): Boolean =
        this.path.isEmpty() || other.path == this.path || other.path.startsWith(this.path + pathSeparator)
}
