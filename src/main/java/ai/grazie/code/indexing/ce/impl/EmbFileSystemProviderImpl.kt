/*
 * Exposes a read-only file system for indexing by forwarding queries and byte reads to a
 * FileSystemProvider.ReadOnly, by default the JVM one, and builds relative path objects. Local
 * relative paths wrap the raw string or the parent and absolute pair directly, while normalized
 * ones are first built as a JVMGitRelativePath. No method keeps state between calls.
 */
package ai.grazie.code.indexing.ce.impl

import ai.grazie.code.files.model.isDirectory
import ai.grazie.code.files.model.isFile
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLocalRelativePath
import ai.grazie.code.indexing.ce.model.EmbNormalizedRelativePath
import ai.grazie.code.vcs.jvm.JVMGitRelativePath
import ai.koog.rag.base.files.FileMetadata
import ai.koog.rag.base.files.FileSystemProvider
import ai.koog.rag.base.files.JVMFileSystemProvider
import java.nio.file.Path

internal class EmbFileSystemProviderImpl(
    private val fileReadProvider: FileSystemProvider.ReadOnly<Path> = JVMFileSystemProvider.ReadOnly,
) : EmbFileSystemProvider<Path> {
    override suspend fun isDirectory(path: Path): Boolean = fileReadProvider.isDirectory(path)

    override suspend fun isFile(path: Path): Boolean = fileReadProvider.isFile(path)

    override suspend fun list(path: Path): List<Path> = fileReadProvider.list(path)

    override suspend fun name(path: Path): String = fileReadProvider.name(path)

    override suspend fun read(path: Path): ByteArray = fileReadProvider.readBytes(path)

    /**
     * The content type comes from the provider's file metadata; only FileContentType.Text gives
     * true, and any other type gives false.
     */
    override suspend fun isFileHeadTextBased(path: Path): Boolean =
        fileReadProvider.getFileContentType(path) == FileMetadata.FileContentType.Text

    /**
     * This string overload and the one for normalized paths carry no override, so they are
     * reachable only through this concrete class.
     */
    fun localRelativePath(path: String): EmbLocalRelativePath<Path> =
        EmbLocalRelativePathImpl(path)

    override fun localRelativePath(parent: Path, absolutePath: Path): EmbLocalRelativePath<Path> =
        EmbLocalRelativePathImpl(parent, absolutePath)

    fun normalizedRelativePath(path: String): EmbNormalizedRelativePath<Path> =
        EmbNormalizedRelativePathImpl(JVMGitRelativePath(path))

    override fun normalizedRelativePath(parent: Path, absolutePath: Path): EmbNormalizedRelativePath<Path> =
        EmbNormalizedRelativePathImpl(JVMGitRelativePath(parent, absolutePath))
}
