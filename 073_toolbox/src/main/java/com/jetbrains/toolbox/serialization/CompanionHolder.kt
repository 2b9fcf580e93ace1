/*
 * Same shape for Companion2: no members and only a private constructor.
 */
package com.jetbrains.toolbox.serialization

class Companion2 private constructor()
