package ai.grazie.code.indexing.types.utils

import java.nio.file.FileSystems

object FileUtils {
    /** The path with "/" separators whatever the platform's, as the index stores paths. */
    fun toNormalizedPath(path: String): String = path.replace(FileSystems.getDefault().separator, "/")
}
