/*
 * Gathers everything a RAPTOR run needs from one constructor call: a parser built from the element
 * providers, an LLM executor and an embedding provider made by the factory over the same gateway
 * client, and a dumper for writing summaries to disk. The executor is optionally wrapped in a
 * remote cache tied to the descriptor's chat model id. Directory and file filters decide which
 * parts of the project are walked and read.
 */
package ai.grazie.code.indexing.index.raptor

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbWorkspaceProvider
import ai.grazie.code.indexing.chunk.IndexableElementProvider
import ai.grazie.code.indexing.index.llm.GatewayLLMEmbeddingClient
import ai.grazie.code.indexing.index.llm.RemoteCacheLLMExecutor
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.IndexEnvironment
import ai.grazie.code.indexing.model.client.RaptorMetadataApi
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.provider.AiProvidersFactory
import ai.grazie.code.indexing.provider.EmbeddingProvider
import ai.grazie.code.indexing.provider.LLMExecutor
import java.nio.file.Path
import kotlin.io.path.name
import kotlin.io.path.relativeTo

class RaptorExecutionConfigImpl(
    override val apiClient: RaptorMetadataApi,
    val apiGatewayClient: SuspendableAPIGatewayClient,
    override val indexDescriptor: IndexDescriptor,
    override val snapshot: Snapshot,
    override val projectDir: Path,
    override val embWorkspaceProvider: EmbWorkspaceProvider<Path>,
    override val fileReadProvider: EmbFileSystemProvider<Path>,
    codeElementProviders: List<IndexableElementProvider<Path>>,
    grazieProvidersFactory: AiProvidersFactory,
    cachingEnabled: Boolean = true,
    fileDumperEnabled: Boolean = false,
) : RaptorExecutionConfig {
    override val parser: RaptorFileParser
    override val llmExecutor: LLMExecutor
    private val llmEmbeddingProvider: EmbeddingProvider

    init {
        parser = RaptorFileParser(codeElementProviders)
        val llm = grazieProvidersFactory.createLlmExecutor(apiGatewayClient, RaptorDescriptorUtils.getChatModelId(indexDescriptor))
        // When caching is on, the raw executor is wrapped together with the same chat model id it
        // was created for; otherwise the raw executor is used as is.
        llmExecutor = if (cachingEnabled) RemoteCacheLLMExecutor(llm, RaptorDescriptorUtils.getChatModelId(indexDescriptor)) else llm
        llmEmbeddingProvider = grazieProvidersFactory.createEmbeddingProvider(GatewayLLMEmbeddingClient(apiGatewayClient))
    }

    /**
     * Because this is lazy, the benchmark-only check throws on first access rather than at
     * construction. With dumping disabled a dumper is still built, but its writes return at once;
     * for scope name "main" the dump directory is projectDir/.emb_storage/raptor_dump_main.
     */
    override val fileDumper: RaptorFileDumper by lazy {
        if (fileDumperEnabled && indexDescriptor.env !is IndexEnvironment.Benchmark) {
            throw IllegalArgumentException("Dumping file summarization to disk is not allowed in non-benchmark scenarios")
        }
        RaptorFileDumper(
            fileDumperEnabled,
            projectDir,
            projectDir
                .resolve(".emb_storage")
                .resolve("raptor_dump_" + indexDescriptor.scope.name)
        )
    }

    private val ignoreDirectoryPattern = setOf(
        ".git", ".idea", ".fleet",
        ".run", ".space", ".emb_storage",
        "build", "gradle", "node_modules"
    )

    private val ignoreContentFileExtensions = setOf(
        ".properties", ".json", ".xml", ".toml"
    )

    private val ignoreFiles = setOf(
        "CODEOWNERS"
    )

    /**
     * Returns true to keep the directory.
     */
    override fun filterDirectory(directory: Path, projectDir: Path): Boolean {
        val relativePath = directory.relativeTo(projectDir).toString()
        // This is a plain string prefix test on the whole relative path, so "buildSrc" and
        // "gradle/wrapper" are excluded too, while "src/build" is kept because only the start of
        // the path is checked.
        return ignoreDirectoryPattern.none { relativePath.startsWith(it) }
    }

    /**
     * Returns true to keep the file: "a.json" is dropped by extension, "CODEOWNERS" by exact name,
     * and "A.kt" is kept.
     */
    override fun filterFile(file: Path): Boolean {
        return ignoreContentFileExtensions.none { file.name.endsWith(it) } && ignoreFiles.none { it == file.name }
    }

}
