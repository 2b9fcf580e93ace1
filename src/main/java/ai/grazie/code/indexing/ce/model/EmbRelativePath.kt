package ai.grazie.code.indexing.ce.model

interface EmbRelativePath<Path> {
    val path: String
    fun resolvePath(parent: Path): Path
}

/** A relative path in the platform's separators. */
interface EmbLocalRelativePath<Path> : EmbRelativePath<Path> {
    fun getParentDirectory(): EmbLocalRelativePath<Path>
    fun contains(other: EmbLocalRelativePath<Path>): Boolean
}

/** A relative path with "/" separators on every platform. */
interface EmbNormalizedRelativePath<Path> : EmbRelativePath<Path> {
    fun getParentDirectory(): EmbNormalizedRelativePath<Path>
    fun contains(other: EmbNormalizedRelativePath<Path>): Boolean
}
