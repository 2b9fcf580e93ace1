/*
 * Declares a singleton object with no members, so it holds no state.
 */
package com.jetbrains.toolbox.serialization

object ItemHolderCompanion {

}
