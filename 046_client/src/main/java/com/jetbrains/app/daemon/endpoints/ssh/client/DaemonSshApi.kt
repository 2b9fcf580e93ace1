/*
 * Declares the client side of a daemon's SSH endpoints as four suspending calls, each taking one
 * request model and returning its matching response model. Per the member docs, connect opens a
 * connection and starts a command, while the other three act on that command: they feed its stdin,
 * send it a terminate signal or close its stdin.
 */
package com.jetbrains.app.daemon.endpoints.ssh.client

import com.jetbrains.app.daemon.endpoints.ssh.shared.model.CloseInputRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.CloseInputResponse
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ConnectRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ConnectResponse
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ExecuteCommandRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.ExecuteCommandResponse
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.TerminateCommandRequest
import com.jetbrains.app.daemon.endpoints.ssh.shared.model.TerminateCommandResponse

/**
 * Each call suspends until its reply arrives, so callers need a coroutine.
 */
interface DaemonSshApi {
  /**
   * Establish new connection and execute a command
   */
  suspend fun connect(request: ConnectRequest): ConnectResponse

  /**
   * Send data to command stdin
   */
  suspend fun executeCommand(request: ExecuteCommandRequest): ExecuteCommandResponse

  /**
   * Send terminate signal for active command
   */
  suspend fun terminateCommand(request: TerminateCommandRequest): TerminateCommandResponse

  /**
   * Close the `stdin` stream
   */
  suspend fun closeInput(request: CloseInputRequest): CloseInputResponse
}
