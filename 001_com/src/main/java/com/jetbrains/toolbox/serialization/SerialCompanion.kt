/*
 * Declares an empty singleton object with no members or behaviour.
 */
package com.jetbrains.toolbox.serialization

object SerialCompanion {
  
}
