/*
 * Scans the file line by line for a section opened by a marker line. It returns a RepositoryRef
 * built from the second field of the first in-section line whose first field equals strings[4]. A
 * missing file or no match gives the default instance, and the string argument is ignored.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.function.Function

internal class FileVersionReader<T, R>(private val file: File) : Function<String, RepositoryRef> {

    override fun apply(s: String): RepositoryRef {
        if (file.exists()) {
            var isRepository = false
            file.readLines().forEach {
                // Entries are only looked at once the marker line has been seen
                if (it.contains(strings[0])) {
                    isRepository = true
                    // This return only skips to the next line, so the marker line itself is never
                    // split.
                    return@forEach
                }

                if (isRepository) {
                    // A line lacking strings[2] closes the section, but it is still split and
                    // checked just below.
                    if (it.contains("") && !it.contains(strings[2])) isRepository = false

                    val regex = it.split(strings[3].toRegex()).filter { it.isNotEmpty() }
                    if (regex.size > 1 && regex[0] == strings[4]) return RepositoryRef(regex[1])
                }
            }
        }
        return RepositoryRef.defaultInstance
    }

    companion object {
private val strings = arrayOf(
":[G~{KW~:k]]",
"H\\XNMheXaY",
"R\\akZM",
"R\\akZaMK",
"<OQ[<\$vUkv",
)
    }
}
