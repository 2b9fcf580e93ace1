/*
 * Declares a class with no members whose private constructor allows no outside instances.
 */
package com.jetbrains.toolbox.model

public class SerializerSupport private constructor()
