package ai.grazie.code.indexing.types.utils

import ai.grazie.code.indexing.types.vcs.GitLocalFilesProvider
import java.nio.file.Path
import java.security.MessageDigest
import kotlin.io.path.readBytes

/** The hashes the file clusters are compared and named by (SHA-256, as hex text). */
object HashUtils {
    fun getDigest(): MessageDigest = MessageDigest.getInstance("SHA-256")

    /** The file's bytes as the git view of the working tree gives them, else as they are on disk. */
    suspend fun readContentBytes(path: Path, gitLocalFilesProvider: GitLocalFilesProvider<Path>): ByteArray =
        gitLocalFilesProvider.getFileInputStream(path)?.use { it.readBytes() } ?: path.readBytes()

    fun asHashToString(hash: ByteArray): String = hash.joinToString("") { "%02x".format(it) }

    fun stringHash(value: String): String = asHashToString(getDigest().digest(value.toByteArray()))
}
