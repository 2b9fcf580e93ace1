/*
 * Builds directory summary nodes for a project snapshot and stores them through the API client. It
 * first asks for the root node and returns it if one exists. Otherwise SubtreeSummarization fills
 * its summaries. Each summary becomes a directory node with a project-relative path. All nodes are
 * stored in one call, and each summary is also written to disk. The node with an empty path is
 * returned, or null if there is none.
 */
package ai.grazie.code.indexing.index.raptor

import ai.grazie.code.indexing.model.raptor.RaptorNode
import ai.grazie.code.indexing.model.raptor.RaptorNodePath
import ai.grazie.code.indexing.provider.AnswerWithPrompt
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.create
import kotlin.io.path.relativeTo
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class RaptorFirstPassBottomUp(
  private val config: RaptorExecutionConfig,
  private val filter: RaptorPathFilter,
  private val buildVectors: Boolean,
) : RaptorExecutionConfig by config {
  private val summarizedSubtrees = SubtreeSummarization(config)
  private val writeLimiter = Semaphore(10)

  suspend fun run(): RaptorNode? {
    return coroutineScope {
      // projectDir relativized to itself gives an empty path, so this looks up the root directory
      // node.
      val topNode = loadNodes(
        listOf(RaptorNodePath.directory(projectDir.relativeTo(projectDir).toString()))
      )
      if (topNode.isNotEmpty()) {
        logger.info { "alreadyIndexed top node, skipping" }
        return@coroutineScope topNode.first()
      }

      summarizedSubtrees.summarizeMinAvailableSubtrees()

      // Relativizing makes stored paths match the empty-string form used by the root lookup.
      val nodes = summarizedSubtrees.summaries.map { (path, summary) ->
        RaptorNode.directory(path.relativeTo(projectDir).toString(), summary)
      }

      storeNodes(nodes)

      nodes.forEach {
        val directory = projectDir.resolve(it.path.path)
        logger.info { "[$snapshot] $directory ${it.summary}" }
        val path = directory.resolve("raptor_index")
        // Writes a raptor_index file inside each summarized directory.
        fileDumper.writeFile(path.toString(), AnswerWithPrompt(it.summary, "", "", 0))
      }

      // The top node is the one whose path relative to the project dir is empty
      nodes.find { it.path.path.isEmpty() }
    }
  }

  private suspend fun loadNodes(paths: List<RaptorNodePath>): List<RaptorNode> {
    return apiClient.fetchRaptorNodes(indexDescriptor, snapshot, paths)
  }

  private suspend fun storeNodes(nodes: List<RaptorNode>) {
    // Caps concurrent store calls from this instance at ten.
    writeLimiter.withPermit {
      apiClient.storeRaptorNodes(indexDescriptor, snapshot, nodes, buildVectors)
    }
  }

  companion object {
    val logger = LoggerFactory.create(this::class)
  }
}
