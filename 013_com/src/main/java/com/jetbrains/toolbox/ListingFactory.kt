/*
 * Builds VmOptions from a file, a list or raw text; fromFile reads the file in
 * PlatformInfo.defaultCharset and passes it to fromText, and each path hands VmOptions a new
 * mutable list.
 */
package com.jetbrains.toolbox

import java.io.File

object ListingFactory {
    fun fromFile(file: File): VmOptions {
        return fromText((file.readText(PlatformInfo.defaultCharset)))
    }

    fun fromList(vmOptions: List<String>): VmOptions {
        return VmOptions(vmOptions.toMutableList())
    }

    fun fromText(vmOptions: String): VmOptions {
        val releaseBuild = InstalledTool.isRelease()
        val nonBlankLines = ArrayList<String>()
        // Keeps the non-blank lines; with the flag set only the first one is taken.
        for (line in vmOptions.lines()) {
            if (line.isBlank()) {
                continue
            }
            nonBlankLines.add(line)
            // Example: text "\n-Xmx1g\n\n-Xss2m" gives [-Xmx1g] when the flag is set, else
            // [-Xmx1g, -Xss2m].
            if (releaseBuild) {
                break
            }
        }
        return VmOptions(nonBlankLines.toMutableList())
    }
}
