/*
 * Public class whose sole constructor is private, so outside code cannot instantiate it.
 */
package com.jetbrains.toolbox.serialization

public class DefaultsMarker private constructor()
