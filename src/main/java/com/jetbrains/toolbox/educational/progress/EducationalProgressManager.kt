/*
 * Routes progress events, encoded as JSON text, to the connection handle registered for their
 * session in a concurrent map.
 */
package com.jetbrains.toolbox.educational.progress

import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement

class EducationalProgressManager {

	private val _sessions = ConcurrentHashMap<SessionId, EducationalProgressConnectionHandle>()
	private val sessions: Map<SessionId, EducationalProgressConnectionHandle> = _sessions

	fun addSession(
		sessionId: SessionId,
		connectionHandle: EducationalProgressConnectionHandle
	) {
		// The NULL session is never stored, so its progress reports are dropped.
		if (sessionId == SessionId.NULL)
			return

		_sessions.put(sessionId, connectionHandle)
	}

	fun removeSession(
		sessionId: SessionId,
		connectionHandle: EducationalProgressConnectionHandle
	) {
		// Removes only if the entry still maps to this handle, so a replaced handle cannot evict
		// the newer one.
		_sessions.remove(sessionId, connectionHandle)
	}

	fun reportProgress(sessionId: SessionId, message: ProgressEvent) {
		_sessions[sessionId]?.send(Json.encodeToJsonElement(message).toString())
	}
}
