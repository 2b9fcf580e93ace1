/*
 * Builds LLM-written summaries of a project's directory tree, starting at the project root and
 * working down. buildTree summarizes a file directly, and summarizes a directory in one prompt
 * when its rendered tree fits the configured limit. A directory that is too large is split into
 * its children, which are summarized concurrently, and their joined summaries are then summarized
 * again. Every directory summary is written to the shared concurrent map summaries, keyed by path,
 * while file summaries are only returned to the caller. summarizeMinAvailableSubtrees is the entry
 * point and supplies the coroutine scope that buildTree needs to launch child work.
 */
package ai.grazie.code.indexing.index.raptor

import ai.grazie.code.indexing.provider.Prompt
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.relativeTo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

class SubtreeSummarization(val config: RaptorExecutionConfig) {
    private val fileMap = FileMap(config.projectDir, config.parser, config.embWorkspaceProvider, config.fileReadProvider)

    /**
     * Written from many concurrent coroutines, so it is a ConcurrentHashMap. It holds only
     * directory summaries, because summarizeFile results are returned but never stored here.
     */
    val summaries = ConcurrentHashMap<Path, String>()

    /**
     * The afterHook trims the answer, strips the summary tags, then trims again, so "  <summary>
     * text </summary>" becomes "text".
     */
    private val prompt = Prompt<DirectoryForSummarization>(
        afterHook = { it.trim().removePrefix("<summary>").removeSuffix("</summary>").trim() },
        {
            """
You are an AI assistant tasked with summarizing a part of a repository based on its repomap. A repomap is a hierarchical representation of a directory structure, containing information about subdirectories, files, and parsed symbols such as function and class names from these files.

First, I will provide you with the repomap of the repository:

<repomap>
${it.tree}
</repomap>

Now, I will specify the directory path that you need to summarize:

<directory_path>
${it.path}
</directory_path>

Your task is to analyze the content of this directory and provide a summary. Follow these steps:

1. Examine the structure and content of the specified directory within the repomap.

2. Identify the purpose of this directory based on its content. Look for patterns in file names, subdirectory names, and the symbols (functions, classes) present in the files.

3. Highlight the most interesting or important parts of this directory. This could include key files, frequently used functions or classes, or unique structures within the directory.

4. Summarize the directory by explaining its likely purpose and noting its most significant components.

When providing your summary, please structure your response as follows:

<summary>

[Explain the likely purpose or function of this directory within the larger repository]

[List and briefly describe the most important or interesting files, subdirectories, functions, or classes within this directory]

[List and briefly describe glossary of most interesting terms and conceptions that likely unknown to people unfamiliar with the repository]

[Provide a concise summary of the directory, its role, and its significance within the repository]

</summary>

Remember to base your analysis solely on the information provided in the repomap and the specified directory path. Do not make assumptions about content that is not explicitly shown in the repomap.           
        """.trimIndent()
        }
    )

    /**
     * A null answer from the executor throws IllegalStateException("no answer") instead of
     * returning an empty summary.
     */
    suspend fun summarizeTree(path: Path, directoryTree: String): String = config.llmExecutor.tryAnswerWithPrompt(
        prompt,
        DirectoryForSummarization(path.toString(), directoryTree)
    )?.also {
        // Only slow calls are logged, those whose timeSpent exceeds 10000. summarizeSummaries, by
        // contrast, logs every call.
        if (it.timeSpent > 10000L)
            logger.info { "LLM time: $path calculated in ${it.timeSpent}" }
    }?.answer ?: error("no answer")

    suspend fun summarizeSummaries(path: Path, subdirectories: String): String =
        config.llmExecutor.tryAnswerWithPrompt(
            RaptorPrompts.FirstPass.summarizeDirectory2,
            RaptorPrompts.DirectoryForNextSummarizing(path.toString(), subdirectories)
        )?.also {
            logger.info { "Summary for $path from subdirectories calculated in ${it.timeSpent}" }
        }?.answer ?: error("no answer")

    suspend fun summarizeFile(path: Path): String {
        // buildForFile returns lines, which are joined with newlines into a single map text for
        // this one file.
        val fileMapForMissingNode = fileMap.buildForFile(path).joinToString("\n") { it }
        // The path is sent relative to the project root, so /p/src/A.kt under /p becomes
        // "src/A.kt". A null answer throws.
        return config.llmExecutor.tryAnswer(
            RaptorPrompts.FirstPass.summarizeFile,
            RaptorPrompts.FileForSummary(
                path.relativeTo(config.projectDir).toString(),
                fileMapForMissingNode),
        ) ?: error("Cannot summarize file $path")
    }

    /**
     * Declared on CoroutineScope so the child async calls run in the caller's scope. An exception
     * in any child surfaces through awaitAll and fails the whole build.
     */
    private suspend fun CoroutineScope.buildTree(path: Path): String? {
        if (config.fileReadProvider.isFile(path)) {
            return summarizeFile(path)
        }

        val directoryTree = fileMap.directoryTree(path)
        // Compares the tree's character length with summarizationLimitInTokens. For example, a
        // 3000-character tree under a limit of 4000 goes to one prompt. Blank trees are only
        // checked for inside this branch.
        if (directoryTree.length <= config.summarizationLimitInTokens) {
            if (directoryTree.isBlank()) {
                logger.info { "$path is empty" }
                return null
            }
            val summary = summarizeTree(path, directoryTree)
            // Locking System.out keeps the four printed lines of one directory together when
            // several coroutines print at the same time.
            synchronized(System.out) {
                println("======")
                println(directoryTree)
                println(summary)
                println("======")
            }
            summaries[path] = summary
            return summary
        }

        logger.info { "too long for $path, trying to build for child subtrees" }

        // Child subtrees are summarized in parallel.
        val subdirectorySummaries = buildString {
            // Each listed child recurses. Children that return null, such as empty directories,
            // are dropped before the summaries are joined.
            config.fileReadProvider.list(path).map { async { buildTree(it) } }.awaitAll()
                .filterNotNull().joinToString("\n").let(::append)
        }.takeIf { it.isNotBlank() } ?: run {
            logger.warning { "no summarized directories for $path $directoryTree" }
            return null
        }
        return summarizeSummaries(path, subdirectorySummaries).also {
            summaries[path] = it
        }
    }

    /**
     * The return value is discarded. Results are read from summaries, and coroutineScope returns
     * only after every child task has finished.
     */
    suspend fun summarizeMinAvailableSubtrees() {
        coroutineScope {
            buildTree(config.projectDir)
        }
    }

    companion object {
        private val logger: MPPLogger = LoggerFactory.create(this::class)
    }

    /**
     * Supplies the path and tree values placed into the class's own prompt template.
     */
    private data class DirectoryForSummarization(val path: String, val tree: String)
}
