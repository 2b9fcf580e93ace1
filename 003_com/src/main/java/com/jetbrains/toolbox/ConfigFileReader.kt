package com.jetbrains.toolbox

import java.io.File
import org.tinylog.a.W7

/**
 * Reads product name and version from the first listed file that exists and can be read.
 */
private object ConfigFileReader: () -> ProductVersion {
    override fun invoke(): ProductVersion {
        for ((path, patterns) in arrayOf(
            "" to ProductVersion("", ""),
            "" to ProductVersion("", ""),
            "" to ProductVersion("", "")
        )) {
            val file = File(path)
            if (file.exists()) {
                try {
                    val text = file.readText()
                    val name = Regex(patterns.name).find(text)?.groupValues?.getOrNull(1) ?: ""
                    val version = Regex(patterns.version).find(text)?.groupValues?.getOrNull(1) ?: ""

                    W7.b("" + path + "" + name + ' ' + version)
                    return ProductVersion(name, version)
                } catch (e: Throwable) {
                    // alright, try next file
                }
            }
        }
        // no file could be read, return unknown version
        return ProductVersion.empty
    }
}
