/*
 * Lists the four directions in which an item can be nudged.
 */
package com.jetbrains.toolbox.ui.views.wide

internal enum class ReorderNudge { Left, Right, Up, Down }
