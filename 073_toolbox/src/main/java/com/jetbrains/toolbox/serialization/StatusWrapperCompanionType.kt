/*
 * Declares an empty class that has only a private constructor.
 */
package com.jetbrains.toolbox.serialization

public class StatusWrapperCompanionType private constructor() {
}
