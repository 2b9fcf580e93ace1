package com.jetbrains.toolbox

import java.io.File

class EmptyDirCleaner {
	// Deletes the location's directory when it already holds entries
	fun deleteIfNotEmpty(cache: ChannelLocation) {
		val dir = File(cache.getCanonicalPath())
		if (dir.exists() && dir.isDirectory) {
			val members = dir.list()
			if (members != null && members.isNotEmpty()) FileCopier.deleteRecursively(dir)
		}
	}
}
