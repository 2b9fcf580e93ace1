/*
 * Three values for a drag's vertical direction, including None.
 */
package org.jetbrains.crystal.dragAndDrop

enum class DragDirection { None, Up, Down }
