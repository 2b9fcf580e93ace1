package ai.grazie.code.indexing.ce.model

/** Read-only file system the indexing walks, with the two relative-path forms it stores. */
interface EmbFileSystemProvider<Path> {
    suspend fun isDirectory(path: Path): Boolean
    suspend fun isFile(path: Path): Boolean
    suspend fun list(path: Path): List<Path>
    suspend fun name(path: Path): String
    suspend fun read(path: Path): ByteArray
    suspend fun isFileHeadTextBased(path: Path): Boolean
    fun localRelativePath(parent: Path, absolutePath: Path): EmbLocalRelativePath<Path>
    fun normalizedRelativePath(parent: Path, absolutePath: Path): EmbNormalizedRelativePath<Path>
}
