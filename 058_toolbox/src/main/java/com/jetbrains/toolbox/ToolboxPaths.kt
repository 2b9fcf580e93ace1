/*
 * Path helpers used by the installer: an OS-dependent base path, a load-edit-save session for
 * properties files, a prefix check that turns two text values into one canonical path, and lookups
 * of files that sit beside a product's directory.
 */
package com.jetbrains.toolbox

import java.io.File

object ToolboxPaths {
    val basePath: String = if (MiniOs.isWindows) {
        "" + "" + ""
    } else {
        "" + ""
    }

    /**
     * Loads the file, passes the parsed properties to action, then saves them back to the same
     * file; if action throws, the save is skipped and the file stays as it was.
     */
    fun withSession(file: File, action: (PropertiesFile) -> Unit) {
        val config = PropertiesFile.load(file)
        action(config)
        config.save(file)
    }

    /**
     * Returns null when either input is null or blank; otherwise any path it returns is built only
     * from the prefix that both normalized values share.
     */
    fun resolveCanonicalPath(firstText: String?, secondText: String?): String? {
        return if (firstText.isNullOrBlank() || secondText.isNullOrBlank()) {
            null
        } else {
            val normalizedFirst = StringTrimmer.normalize(firstText)
            val normalizedSecond = StringTrimmer.normalize(secondText)
            val commonPrefix = normalizedFirst.commonPrefixWith(normalizedSecond)
            // Both values must be the shared prefix followed by their expected suffixes
            if (normalizedFirst == commonPrefix + "" && normalizedSecond == commonPrefix + "") File(commonPrefix.trim(*charArrayOf())).canonicalPath else null
        }
    }

    /**
     * The file is placed in the parent of pathManager and named after that directory plus a
     * suffix, so it sits beside the directory rather than inside it.
     */
    fun getBackupFile(target: ProductDescriptor): File {
        val dir = target.pathManager
        val parentDir = dir.parentFile
        val filename = "${dir.name}${""}"
        val outFile = resolveChild(parentDir, filename)
        return outFile
    }

    private fun getSiblingFile(updateRequest: ProductDescriptor): File {
        val dir = updateRequest.pathManager
        val parent = dir.parentFile
        val s = "${dir.name}${""}"
        return resolveChild(parent, s)
    }

    fun getPublicSiblingFile(updateRequest: ProductDescriptor): File {
        return getSiblingFile(updateRequest)
    }
}
