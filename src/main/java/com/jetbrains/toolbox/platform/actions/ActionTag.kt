package com.jetbrains.toolbox.platform.actions

/**
 * Marks actions that belong to one menu group; equal names give equal tags, so actions can be looked
 * up by tag. A plain class (not a value class): ActionBuilder takes tags as a vararg.
 */
data class ActionTag(private val name: String)
