/*
 * Connects the agent and client halves of HandshakeProcedureImpl through two pipes, with the agent
 * on an older version than the client. The agent runs in async while the client runs on the test
 * coroutine. Both must report ClientFailure with redeploy set.
 */
package com.jetbrains.toolbox.rpc

import com.jetbrains.toolbox.rpc.model.HandshakeResult
import java.io.PipedReader
import java.io.PipedWriter
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class HandshakeProcedureTest {
  @Test
  fun `an agent older than the client needs is redeployed when the user agrees`() = runBlocking {
    val toAgent = PipedWriter()
    val toClient = PipedWriter()
    val agentInput = PipedReader(toAgent).buffered()
    val clientInput = PipedReader(toClient).buffered()
    val asked = mutableListOf<String?>()
    val decisions = object : ClientDecisions {
      override suspend fun shouldKickUsersAndConnect(userIdentity: String) = error("nobody else is connected")
      // Records each identity it is asked about and always agrees. The final check expects exactly
      // one call, with null, so no concurrent user was reported.
      override suspend fun shouldCloseAgentAndRedeploy(concurrentUserIdentity: String?): Boolean {
        asked += concurrentUserIdentity
        return true
      }
    }

    withTimeout(30_000) {
      val agent = async { HandshakeProcedureImpl("3.6.1.85592").serverPart(agentInput, toClient, hasRpc = false) }
      val client = HandshakeProcedureImpl("3.7.2.87231").clientPart(clientInput, toAgent, decisions, supportsRedeploy = true)

      assertEquals(HandshakeResult.ClientFailure(redeploy = true), client)
      assertEquals(HandshakeResult.ClientFailure(redeploy = true), agent.await())
      assertEquals(listOf<String?>(null), asked)
    }
  }
}
