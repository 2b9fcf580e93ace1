/*
 * Holds a shortcut's target and description as a value type, with equality and hashing based on
 * both fields together.
 */
package com.jetbrains.toolbox

class ShortcutInfo(val target: String, val description: String) {

    override fun toString() = "{target=$target, description=$description}"
    override fun hashCode() = target.hashCode() * 31 + description.hashCode()
    override fun equals(other: Any?) = this === other || other is ShortcutInfo && target == other.target && description == other.description
}
