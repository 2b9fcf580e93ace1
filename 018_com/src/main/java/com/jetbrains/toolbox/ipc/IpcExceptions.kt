package com.jetbrains.toolbox.ipc

/** The platform cannot open Unix domain sockets. */
class IpcUdsNotSupportedException(cause: Throwable) : Exception("Unix domain sockets are not supported", cause)

/** The start lock was taken, but another main instance (process [pid]) still answers on the socket. */
class IpcMainInstanceIsAlreadyRunningException(val pid: Long) : Exception("The main instance is already running, pid=$pid")

/** The other side did not connect, answer or finish its message in time. */
class IpcTimeoutException(message: String) : Exception(message)

/** A message read from the socket is not an [IpcRequest]. */
class IpcRequestParseException(override val message: String) : Exception(message)

/** The main instance answered a command line with something that is not a command line result. */
class MalformedCliResponseException(response: String) : Exception("Malformed response from the main instance: $response")
