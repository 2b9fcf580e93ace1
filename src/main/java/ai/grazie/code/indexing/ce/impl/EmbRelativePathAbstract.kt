/*
 * Shared base for relative paths that resolves the stored text against a parent directory. It also
 * defines equality, hashing and string form from that text together with the concrete class.
 */
package ai.grazie.code.indexing.ce.impl

import ai.grazie.code.indexing.ce.model.EmbRelativePath
import java.nio.file.Path

abstract class EmbRelativePathAbstract : EmbRelativePath<Path> {
    override fun resolvePath(parent: Path): Path = parent.resolve(path)

    override fun hashCode(): Int {
        return 31 * javaClass.hashCode() + path.hashCode()
    }

    override fun equals(other: Any?): Boolean = when {
        this === other -> true
        // Requiring the exact same class keeps a local path and a normalized path with the same
        // text unequal, which matches hashCode mixing in the class.
        other == null || other::class.java != this::class.java -> false
        else -> path == (other as EmbRelativePathAbstract).path
    }

    override fun toString(): String = path
}
