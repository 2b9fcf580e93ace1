/*
 * Abstract base class with no members apart from an empty companion object.
 */
package com.jetbrains.toolbox.model

@Suppress("UnnecessaryAbstractClass")
abstract class ConstantsHolder {
    companion object
}
