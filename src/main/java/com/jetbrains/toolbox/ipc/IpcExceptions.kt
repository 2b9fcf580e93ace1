package com.jetbrains.toolbox.ipc

/** The platform has no Unix domain sockets, so no instance can reach another. */
class IpcUdsNotSupportedException(cause: Throwable) : Exception("Unix domain sockets are not supported", cause)

/** The socket is held by a live main instance although this process got the start lock. */
class IpcMainInstanceIsAlreadyRunningException(val pid: Long) : Exception("The main instance is already running, pid: $pid")

/** A message on the socket that is none of the [IpcRequest]s. */
class IpcRequestParseException(message: String, cause: Throwable? = null) : Exception(message, cause)

/** The other instance did not connect, answer or finish in time. */
class IpcTimeoutException(message: String) : Exception(message)

/** The main instance answered a command line with something that is no [com.jetbrains.toolbox.CommandLineResult]. */
class MalformedCliResponseException(response: String) : Exception("Malformed response from the main instance: $response")
