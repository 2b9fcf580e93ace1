/*
 * Maps any enum value to its toString result, normally the constant's name.
 */
package com.jetbrains.toolbox.fus

object OperatingSystemNameFunction : (Enum<*>) -> String {
    override fun invoke(value: Enum<*>): String {
        return value.toString()
    }

}
