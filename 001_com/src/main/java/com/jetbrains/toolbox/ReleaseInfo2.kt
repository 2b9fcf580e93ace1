/*
 * Holds a file with version numbers, label, key and priority; being private, it is visible only in
 * this file, and it compares all six fields by value.
 */
package com.jetbrains.toolbox

import java.io.File

private class ReleaseInfo2(val file: File, private val major: Int, private val minor: Int, val label: String, val key: String, val priority: Int) {

    override fun toString(): String {
        // Fields run together without separators, so major 1 with minor 23 prints the same as
        // major 12 with minor 3.
        return "$file$major$minor$label$key$priority"
    }

    override fun hashCode(): Int {
        // Folds every field that equals compares into the hash, multiplying by 31 at each step.
        var result = file.hashCode()
        result = 31 * result + major.hashCode()
        result = 31 * result + minor.hashCode()
        result = 31 * result + label.hashCode()
        result = 31 * result + key.hashCode()
        result = 31 * result + priority.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ReleaseInfo2) return false

        if (file != other.file) return false
        if (major != other.major) return false
        if (minor != other.minor) return false
        if (label != other.label) return false
        if (key != other.key) return false
        if (priority != other.priority) return false

        return true
    }
}
