/*
 * Declares a class that code outside it cannot construct, because its only constructor is private.
 */
package com.jetbrains.toolbox.serialization

class ModeCompanion private constructor()
