/*
 * Text version component: text parts compare lexicographically with each other and rank below
 * every other kind of part.
 */
package com.jetbrains.toolbox

class TextVersionPart(private val text: String) : VersionPart() {

    override fun compareTo(other: VersionPart): Int {
        return if (other is TextVersionPart) {
            text.compareTo(other.text)
        } else {
            -1
        }
    }

    override fun toString(): String {
        return text
    }
}
