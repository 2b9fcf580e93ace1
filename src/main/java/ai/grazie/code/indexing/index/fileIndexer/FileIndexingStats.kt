/*
 * Accumulates counts of files, bytes and lines, plus a file count for each language, and converts
 * them into a SnapshotProcessedInfo. merge folds another instance into this one and returns this,
 * so merges can be chained up a hierarchy.
 */
package ai.grazie.code.indexing.index.fileIndexer

import ai.grazie.code.indexing.model.snapshot.SnapshotProcessedInfo

/** Tracks statistics about indexed files. [merge] enables this object to be used as a hierarchical accumulator. */
class FileIndexingStats {
    var filesProcessed = 0L
    var bytesProcessed = 0L
    var locProcessed = 0L
    private val langFileCount = mutableMapOf<String, Long>()

    fun merge(other: FileIndexingStats): FileIndexingStats {
        filesProcessed += other.filesProcessed
        bytesProcessed += other.bytesProcessed
        locProcessed += other.locProcessed
        other.langFileCount.forEach { (lang, count) -> incrementLanguageFileCount(lang, count) }
        return this
    }

    fun incrementLanguageFileCount(language: String, value: Long = 1L) {
        // Map.merge adds a language with value or adds value to its existing count. For example,
        // adding 2 and then 3 for one language leaves 5.
        langFileCount.merge(language, value, Long::plus)
    }

    /**
     * totalKBytes uses integer division, so 1,500 bytes gives 1 and anything under 1,024 bytes
     * gives 0.
     */
    fun toSnapshotProcessedInfo(): SnapshotProcessedInfo =
        SnapshotProcessedInfo(
            totalFiles = filesProcessed,
            totalKBytes = bytesProcessed / 1024,
            totalLoc = locProcessed,
            filesByLanguage = langFileCount
        )
}
