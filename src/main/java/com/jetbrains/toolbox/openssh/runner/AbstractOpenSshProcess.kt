/*
 * Turns a started ssh process into an SshProcess. stdout and stderr each become a line flow, and
 * every view of the process (output, error output, events, errors) is a filter or merge of those
 * two flows. Subclasses add what their command needs, such as a forwarding port. A caller that
 * needs the exit code and the full output should use awaitFinished, which waits for the exit and
 * for both readers.
 */
package com.jetbrains.toolbox.openssh.runner

import com.jetbrains.app.ssh.util.InputStreamRepeatableFlow
import com.jetbrains.toolbox.openssh.SshError
import com.jetbrains.toolbox.openssh.SshEvent
import com.jetbrains.toolbox.openssh.SshProcess
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filterNot
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * One running ssh client, started from [process] at construction. ssh runs verbose (`-v`): its
 * debug lines on stderr are read as the [events] of the authentication and never reach the error
 * output. When the command asked for stderr in stdout, the output is both streams merged (stderr
 * without the debug lines), so the events are still read. [sshAgentConflict], found before the
 * start, is the first of the [errors].
 */
internal abstract class AbstractOpenSshProcess(
  process: ProcessBuilder,
  sshAgentConflict: SshError.SshAgentConflict?,
  private val scope: CoroutineScope,
) : SshProcess {
  /**
   * The caller's redirect choice is kept here and then turned off for the real process, so stderr
   * stays a separate stream whose debug lines can be parsed; the merge is rebuilt in getOutput
   * instead.
   */
  private val mergeStderrIntoOutput = process.redirectErrorStream()
  private val started: Process = process.redirectErrorStream(false).start()

  private val stdout = InputStreamRepeatableFlow(scope, "ssh ${started.pid()} stdout", started.inputStream)
  private val stderr = InputStreamRepeatableFlow(scope, "ssh ${started.pid()} stderr", started.errorStream)

  /**
   * Starts with the agent conflict found before the start, or empty when there is none; the stderr
   * collector in init only appends to it.
   */
  private val _errors = MutableStateFlow(listOfNotNull<SshError>(sshAgentConflict))
  override val errors: StateFlow<List<SshError>> = _errors

  override open val dynamicForwardingPort: Int? get() = null

  override val isFinished: Boolean get() = !started.isAlive

  override suspend fun awaitFinished(): Int {
    // waitFor blocks, so it runs interruptibly on the IO pool and a cancelled caller interrupts
    // the wait; both stream readers are then awaited before the code is returned.
    val code = runInterruptible(Dispatchers.IO) { started.waitFor() }
    stdout.awaitFinish()
    stderr.awaitFinish()
    return code
  }

  override fun consumeInput(input: InputStream) {
    // The copy runs in the background, so this returns at once; the given stream is closed when
    // the copy ends, but the process input is only flushed and stays open.
    scope.launch(Dispatchers.IO) {
      input.use { it.copyTo(started.outputStream) }
      started.outputStream.flush()
    }
  }

  override fun consumeInput(input: ByteArray) {
    // Unlike the stream overload, this writes and flushes on the calling thread before it returns.
    started.outputStream.write(input)
    started.outputStream.flush()
  }

  override fun closeInput() {
    started.outputStream.close()
  }

  init {
    // Collects stderr in the given scope and turns each line that sshErrorOf recognises into a new
    // entry; every line containing "administratively prohibited" adds one ForwardingProhibited.
    scope.launch {
      stderr.flow.collect { line -> sshErrorOf(line)?.let { error -> _errors.update { it + error } } }
    }
  }

  private val errorLines: Flow<String>
    get() = stderr.flow.filterNot { isDebugLine(it) }

  /**
   * With redirection asked, stdout and the non-debug stderr lines are interleaved as they arrive,
   * and getErrorOutput is empty, so no line is returned twice.
   */
  override suspend fun getOutput(): Flow<String> =
    if (mergeStderrIntoOutput) merge(stdout.flow, errorLines) else stdout.flow

  override suspend fun getErrorOutput(): Flow<String> =
    if (mergeStderrIntoOutput) emptyFlow() else errorLines

  /**
   * Events are parsed from all of stderr, debug lines included, whatever the redirect setting.
   */
  override val events: Flow<SshEvent>
    get() = stderr.flow.mapNotNull { parseSshEvent(it) }

  override fun close(force: Boolean) {
    // ssh's input is closed first, and a failure there is ignored so the destroy still happens;
    // destroy asks the process to end, destroyForcibly kills it.
    scope.launch {
      withContext(Dispatchers.IO) {
        runCatching { started.outputStream.close() }
        if (force) started.destroyForcibly() else started.destroy()
      }
    }
  }

  companion object {
    /**
     * Example: "debug1: Authenticating to host1:2222 as 'dev'" gives host "host1" and user "dev";
     * the lazy host group leaves the optional ":port" out.
     */
    private val authenticatingTo = Regex("""^debug1: Authenticating to (\S+?)(?::\d+)? as '([^']*)'""")
    private val nextMethod = Regex("""^debug1: Next authentication method: (\S+)""")

    /** ssh's own debug output (`-v`), and the version banner it starts with. */
    fun isDebugLine(line: String): Boolean =
      line.startsWith("debug1:") || line.startsWith("debug2:") || line.startsWith("debug3:") ||
      line.startsWith("OpenSSH_")

    /**
     * The two regexes are tried before the plain-text tests, so a line matching one of them
     * becomes a start event; the failure and askpass texts are matched anywhere in the line.
     */
    fun parseSshEvent(line: String): SshEvent? {
      authenticatingTo.find(line)?.let { return SshEvent.AuthenticationStarted(it.groupValues[1], it.groupValues[2]) }
      nextMethod.find(line)?.let { return SshEvent.AuthenticationMethodStarted(it.groupValues[1]) }
      return when {
        line.startsWith("Authenticated to ") || line.startsWith("debug1: Authentication succeeded") ||
        line.startsWith("debug1: Authenticated to ") -> SshEvent.AuthenticationFinished
        line.contains("Permission denied (") || line.contains("Too many authentication failures") -> SshEvent.AuthenticationFailed
        line.contains("requested to askpass") -> SshEvent.AskpassRequested
        else -> null
      }
    }

    fun sshErrorOf(line: String): SshError? =
      if (line.contains("administratively prohibited")) SshError.ForwardingProhibited else null
  }
}
