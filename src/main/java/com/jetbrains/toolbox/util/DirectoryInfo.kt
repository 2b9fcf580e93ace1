/*
 * Holds a directory's size, file count and free space, and combines several possibly missing
 * results into one value.
 */
package com.jetbrains.toolbox.util

class DirectoryInfo(val size: Long, val filesCount: Int, val freeSpace: Long) {
    companion object {
        fun notNull(info: DirectoryInfo?): DirectoryInfo {
            return info ?: DirectoryInfo(0, 0, 0)
        }

        /**
         * Size and file count are summed over non-null entries, but free space is the smallest of
         * them (5 and 3 give 3), or 0 if every entry is null.
         */
        fun sum(vararg info: DirectoryInfo?): DirectoryInfo {
            return DirectoryInfo(
                info.filterNotNull().sumOf { it.size },
                info.filterNotNull().sumOf { it.filesCount },
                info.filterNotNull().minOfOrNull { it.freeSpace } ?: 0)
        }
    }
}
