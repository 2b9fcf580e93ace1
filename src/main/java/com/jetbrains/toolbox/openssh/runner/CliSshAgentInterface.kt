package com.jetbrains.toolbox.openssh.runner

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible
import org.tinylog.kotlin.Logger

/**
 * The agent through the ssh-add client: `ssh-add -L` lists the public keys the agent holds,
 * `ssh-add KEY` adds one (its passphrase asked through askpass, which ssh-add is forced to use).
 */
internal class CliSshAgentInterface(
  private val sshAddExecutable: String,
  private val initialEnvironment: Map<String, String>,
  private val onAskpassRequestListeners: List<SshListener>,
  @Suppress("unused") private val scope: CoroutineScope,
) : SshAgentInterface {

  override suspend fun isInAgent(keyPath: String): Boolean {
    // The key is compared by its public half (type and blob), which sits beside it as KEY.pub.
    val publicKey = Path.of("$keyPath.pub")
    if (!Files.isRegularFile(publicKey)) return false
    val blob = Files.readString(publicKey).trim().split(Regex("\\s+")).getOrNull(1) ?: return false
    val (exitCode, output, _) = run(listOf(sshAddExecutable, "-L"), initialEnvironment)
    // Exit code 1: the agent holds no keys; 2: there is no agent to ask.
    if (exitCode != 0) return false
    return output.any { line -> line.trim().split(Regex("\\s+")).getOrNull(1) == blob }
  }

  override suspend fun addToAgent(context: SshAddContext, keyPath: String): SshAddResult {
    onAskpassRequestListeners.forEach { it.onSshAddAskpassRequest(context) }
    val environment = initialEnvironment + context.environment + mapOf(
      "SSH_ASKPASS_REQUIRE" to "force",
      ASKPASS_SESSION_VARIABLE to context.id,
    )
    val (exitCode, output, errors) = run(listOf(sshAddExecutable, keyPath), environment)
    return if (exitCode == 0) {
      SshAddResult.Success
    } else {
      Logger.info { "ssh-add $keyPath exited with $exitCode" }
      SshAddResult.Failure(exitCode, (errors + output).joinToString("\n").ifEmpty { "ssh-add exited with $exitCode" })
    }
  }

  private suspend fun run(command: List<String>, environment: Map<String, String>): Triple<Int, List<String>, List<String>> =
    coroutineScope {
      val process = runInterruptible(Dispatchers.IO) {
        ProcessBuilder(command).apply { environment().putAll(environment) }.start()
      }
      process.outputStream.close()
      val output = async(Dispatchers.IO) { process.inputStream.bufferedReader().readLines() }
      val errors = async(Dispatchers.IO) { process.errorStream.bufferedReader().readLines() }
      val exitCode = runInterruptible(Dispatchers.IO) { process.waitFor() }
      Triple(exitCode, output.await(), errors.await())
    }
}
