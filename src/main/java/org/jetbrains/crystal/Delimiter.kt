package org.jetbrains.crystal

/**
 * Marks a dropdown item that is drawn as a separator line between the other items.
 */
interface Delimiter
