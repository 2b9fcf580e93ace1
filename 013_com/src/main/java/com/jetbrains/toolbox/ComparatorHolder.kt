/*
 * Returns FileEntry's default ordering; the private constructor stops construction from outside
 * the class.
 */
package com.jetbrains.toolbox

import java.util.Comparator

class ComparatorHolder private constructor() {
    fun comparator(): Comparator<FileEntry> = FileEntry.defaultComparator()
}
