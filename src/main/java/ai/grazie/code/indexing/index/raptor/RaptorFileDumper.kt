/*
 * Writes each summarization result as two markdown files under the dump directory, mirroring the
 * source file's path relative to the root. One file holds the prompt type and prompt text, the
 * other holds the relative path and the answer, each pair split by a "===" line. When disabled,
 * nothing is created or written.
 */
package ai.grazie.code.indexing.index.raptor

import ai.grazie.code.indexing.provider.AnswerWithPrompt
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.appendText
import kotlin.io.path.writeText

class RaptorFileDumper(
    private val enabled: Boolean,
    private val root: Path,
    private val dumpDir: Path
) {
    init {
        if (enabled) {
            logger.info { "Dumping raptor files to $dumpDir" }
            Files.createDirectories(dumpDir)
        }
    }

    fun writeFile(path: String, content: AnswerWithPrompt, suffix: String? = null) {
        if (!enabled) return

        // Root is removed by string prefix, so with root /proj the path /proj/src/A.kt becomes
        // "src/A.kt".
        val relativePath = Paths.get(path).normalize().toString()
            .removePrefix(root.normalize().toString()).removePrefix(File.separator)

        // Suffix goes after the full file name: "src/A.kt" with suffix "-x" gives
        // dumpDir/src/A.kt-x.md, and a null suffix gives A.kt.md.
        val newFilePath = dumpDir.resolve(relativePath).resolveSibling("${File(relativePath).name}${suffix ?: ""}.md")
        // The prompt file shares this parent, so this single call covers both files.
        Files.createDirectories(newFilePath.parent)
        logger.info { "Writing file to $newFilePath" }

        val promptFilePath =
            dumpDir.resolve(relativePath).resolveSibling("${File(relativePath).name}${suffix ?: ""}-prompt.md")
        logger.info { "Writing prompt to $promptFilePath" }

        // writeText replaces any earlier content, so a rerun for the same path overwrites rather
        // than appends.
        promptFilePath.writeText(content.promptType)
        promptFilePath.appendText("\n===\n")
        promptFilePath.appendText(content.promptText)

        newFilePath.writeText(relativePath)
        newFilePath.appendText("\n===\n")
        newFilePath.appendText(content.answer)
    }

    companion object {
        private val logger: MPPLogger = LoggerFactory.create(RaptorFileDumper::class)
    }
}
