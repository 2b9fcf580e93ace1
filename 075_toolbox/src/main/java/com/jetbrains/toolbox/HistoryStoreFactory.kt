/*
 * Builds a HistoryStore from a file's tree, replacing an unreadable file with a freshly written
 * empty object.
 */
package com.jetbrains.toolbox

import java.io.File

class HistoryStoreFactory {
	private fun loadStore(file: File) = try {
		NodeFileStore.readTree(file)
	} catch (t: Throwable) {
		JsonUtils.buildObject().also { NodeFileStore.writeFile(file, it) }
	}

	fun createStore(file: File) = HistoryStore(file, loadStore(file))
}
