/*
 * Marker type for anything a highlight request can point at. It declares no members.
 */
package org.jetbrains.crystal.decorations

interface HighlightTarget
