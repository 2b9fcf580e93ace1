/*
 * Declares an empty class that has no members or behavior.
 */
package com.jetbrains.toolbox.serialization

class PairDataCompanion {
}
