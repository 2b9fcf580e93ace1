package com.intellij.station.comms.common.services.remoteDev

import kotlinx.serialization.Serializable

/**
 * What Toolbox sends to a JetBrains Client over its remote development socket.
 */
@Serializable
sealed interface ToolboxToClientMessage {
  /** The link the client connects through changed (e.g. to a locally forwarded port). */
  @Serializable
  data class NewLink(val link: String) : ToolboxToClientMessage

  /**
   * A connection problem to show in the client: [actions] name the fixes it may ask for (by [id]); a fatal problem ends the
   * connection.
   */
  @Serializable
  data class ProblemReport(
    val id: Long,
    val message: String,
    val canSolveItself: Boolean,
    val isFatal: Boolean,
    val actions: List<String>,
  ) : ToolboxToClientMessage

  companion object {
    /** A problem the client cannot get past, with no fixes to offer. */
    fun fatalProblem(message: String) = ProblemReport(0, message, canSolveItself = false, isFatal = true, actions = emptyList())
  }
}
