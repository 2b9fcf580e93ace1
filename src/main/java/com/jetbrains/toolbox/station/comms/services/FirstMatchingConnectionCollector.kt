package com.jetbrains.toolbox.station.comms.services

import com.intellij.station.comms.services.IdeConnection
import kotlinx.coroutines.flow.FlowCollector

/**
 * A FlowCollector that maps each list of ide connections to a single value.
 *
 * At each ide connection update, it looks for the first ide with the same connectionId as `connection`
 * and emits it downstream, or emits null if none is available.
 */
internal class FirstMatchingConnectionCollector<T>(private val downstream: FlowCollector<IdeConnection?>, private val connection: IdeConnection) : FlowCollector<List<IdeConnection>> {
	override suspend fun emit(value: List<IdeConnection>) {
		// With duplicate ids the earliest entry wins; an empty list or no match gives null.
		val matchingConnection = value.firstOrNull { it.connectionId == connection.connectionId }
		// Null is emitted too, so downstream sees the connection disappear.
		downstream.emit(matchingConnection)
	}
}
