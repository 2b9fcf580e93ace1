/*
 * Orders projects with pinned ones first, sorted by name, then the rest, newest lastOpened first
 * with ties broken by name.
 */
package com.jetbrains.toolbox

class ProjectComparator {

    fun compareByLastOpened(a: Project, b: Project): Int {
        val i = if (a.lastOpened == b.lastOpened) {
            compareByName(a, b)
        } else  {
            b.lastOpened.compareTo(a.lastOpened)
        }
        return i.toInt()
    }

    fun compareByName(a: Project, b: Project): Int {
        // Plain String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
        return a.name.compareTo(b.name)
    }

    fun compare(a: Project, b: Project): Int {
        return if (a.pinned && b.pinned) {
            compareByName(a, b)
        } else if (a.pinned && !b.pinned) {
            -1
        } else if (!a.pinned && b.pinned) {
            1
        } else compareByLastOpened(a, b)
    }
}
