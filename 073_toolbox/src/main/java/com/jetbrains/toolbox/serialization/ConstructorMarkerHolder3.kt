/*
 * Has no members, and its private constructor keeps other code from creating instances.
 */
package com.jetbrains.toolbox.serialization

class ConstructorMarkerHolder3 private constructor() {
}
