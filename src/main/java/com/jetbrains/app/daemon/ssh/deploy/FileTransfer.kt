/*
 * Uploads a local file to a remote host over an existing SSH connection and publishes progress as
 * the fraction of bytes sent. uploadFile uses scp sink mode for Windows hosts and a plain dd write
 * for the rest. Both paths start the remote command, turn its stdout and stderr into channels with
 * readStreamByLine and log them, stream the file through a ProgressInputStream on an IO coroutine,
 * close the input, and then wait up to five minutes for exit code zero. Everything runs inside one
 * coroutineScope, so the function returns only after its child coroutines finish, and a non-zero
 * exit throws.
 */
package com.jetbrains.app.daemon.ssh.deploy

import com.jetbrains.app.daemon.openssh.awaitOrKill
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.info
import com.jetbrains.app.os.Os
import com.jetbrains.app.ssh.SshConnection
import com.jetbrains.app.ssh.SshProcess
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

suspend fun uploadFile(path: Path, remoteTarget: String, consumer: MutableStateFlow<Double?>, sshConnection: SshConnection, isWindowsHost: Boolean, logger: Logger) {
  if (isWindowsHost) {
    uploadFileViaScp(path, remoteTarget, consumer, sshConnection, logger)
  }
  else {
    uploadFileToUnixHost(path, remoteTarget, consumer, sshConnection, logger)
  }
}

private suspend fun uploadFileToUnixHost(
  path: Path,
  remoteTarget: String,
  consumer: MutableStateFlow<Double?>,
  sshConnection: SshConnection,
  logger: Logger
) {
  // quote the target path; the quotes are escaped when running on Windows
  val of = if (Os.isWindows) "of=\\\"${remoteTarget}\\\"" else "of=\"${remoteTarget}\""
  // dd with only an output operand reads its standard input, so the remote file receives exactly
  // the bytes piped into the process.
  val uploadClientCommand = listOf("dd", of)
  val ddProcess = sshConnection.executeCommand(uploadClientCommand.toTypedArray(), redirectStderrToStdout = false, allocateDynamicProxy = false, allocatePty = false)
  val fileSize = Files.size(path)
  // Progress is bytes read divided by file size; for example, 128000 of 512000 bytes sets the flow
  // to 0.25.
  val progressListener = ProgressInputStream.Listener { totalRead ->
    consumer.value = totalRead.toDouble() / fileSize
  }
  coroutineScope {

    // Both output streams are read while the upload runs, not after it, so the process output is
    // consumed as it is produced.
    val errorLines = readStreamByLine(ddProcess.getErrorOutput())
    val outputLines = readStreamByLine(ddProcess.getOutput())
    launch(Dispatchers.IO) {
      for (line in errorLines) {
        if (SharedDeployUtil.isUselessSshDebugLine(line)) continue
        logger.debug("DD STDERR: $line")
      }
    }

    launch(Dispatchers.IO) {
      for (line in outputLines) logger.debug("DD STDOUT: $line")
    }

    launch(Dispatchers.IO) {
      // TODO: extract to some service
      val progressFile = ProgressInputStream(Files.newInputStream(path), 256000, logger, progressListener)
      runInterruptible {
        ddProcess.consumeInput(progressFile)
      }
      // Closing stdin gives dd end of input so it can finish; without it dd keeps waiting until
      // awaitOrKill's timeout.
      ddProcess.closeInput()
    }

    val ddProcessCode = ddProcess.awaitOrKill(5.minutes)
    // check throws IllegalStateException with this message when the exit code is not zero.
    check(ddProcessCode == 0) {
      "Failed to upload file '$remoteTarget': ssh client exit code ${ddProcessCode}"
    }
  }
}

private suspend fun uploadFileViaScp(
  path: Path,
  remoteTarget: String,
  consumer: MutableStateFlow<Double?>,
  sshConnection: SshConnection,
  logger: Logger
) {
  // the remote path is passed to scp with backslash separators
  val remoteTargetSlash = remoteTarget.replace('/', '\\')
  // In -t (sink) mode the remote scp reads protocol messages from stdin, and -v sends its
  // diagnostics to stderr.
  val uploadClientCommand = listOf("scp", "-v", "-t", "\"${remoteTargetSlash}\"")

  val scpProcess = sshConnection.executeCommand(uploadClientCommand.toTypedArray(), redirectStderrToStdout = false, allocateDynamicProxy = false, allocatePty = false)
  val fileSize = Files.size(path)
  val progressListener = ProgressInputStream.Listener { totalRead ->
    consumer.value = totalRead.toDouble() / fileSize
  }
  coroutineScope {
    val errorLines = readStreamByLine(scpProcess.getErrorOutput())
    val outputLines = readStreamByLine(scpProcess.getOutput())

    launch(Dispatchers.IO) {
      for (line in errorLines) {
        if (SharedDeployUtil.isUselessSshDebugLine(line)) continue
        logger.debug("SCP STDERR: $line")
      }
    }

    launch(Dispatchers.IO) {
      for (line in outputLines) {
        logger.debug("SCP STDOUT: $line")
        // For two-character lines, the numeric code of each character is also logged, which makes
        // non-printing characters visible.
        if (line.length == 2) {
          logger.debug(line[0].code.toString())
          logger.debug(line[1].code.toString())
        }
      }
    }

    launch(Dispatchers.IO) {
      // TODO extract to some service
      val progressFile = ProgressInputStream(Files.newInputStream(path), 256000, logger, progressListener)
      runInterruptible {
        // scp sink protocol: file header line, file content, then a terminating zero byte
        val scpCommand = "C0644 $fileSize ${remoteTargetSlash.substringAfterLast('\\')}\n"
        logger.info("Sending SCP command: >>>${scpCommand}<<<")
        scpProcess.consumeInput(scpCommand.toByteArray())

        scpProcess.consumeInput(progressFile)
        scpProcess.consumeInput(ByteArray(1) { 0x00 })
      }
      scpProcess.closeInput()
    }

    val scpProcessCode = scpProcess.awaitOrKill(5.minutes)
    check(scpProcessCode == 0) {
      "Failed to upload file '$remoteTargetSlash': ssh client exit code ${scpProcessCode}"
    }
  }
}

/**
 * The channel has no buffer, so each line is handed over only when a reader receives it. The
 * finally block closes the channel on completion, failure or cancellation, which ends the callers'
 * for loops.
 */
private fun CoroutineScope.readStreamByLine(stream: Flow<String>): ReceiveChannel<String> {
  val channel = Channel<String>()
  launch(Dispatchers.IO) {
    try {
      stream.collect {
        channel.send(it)
      }
    }
    finally {
      channel.close()
    }
  }
  return channel
}
