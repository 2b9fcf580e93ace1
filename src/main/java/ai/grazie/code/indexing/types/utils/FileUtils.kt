package ai.grazie.code.indexing.types.utils

import java.nio.file.FileSystems

object FileUtils {
    /** The path with "/" separators whatever the platform's, as the index stores paths. */
    fun toNormalizedPath(path: String): String = path.replace(FileSystems.getDefault().separator, "/")

    /** A stored ("/"-separated) path with the platform's separators. */
    fun toSystemSpecificPath(path: String): String = path.replace("/", FileSystems.getDefault().separator)

    /** The path as the embedded text names it: "/"-separated, without a leading "./" or "/". */
    fun toAbbreviatedPath(path: String): String = toNormalizedPath(path).removePrefix("./").removePrefix("/")
}
