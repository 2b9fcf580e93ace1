/*
 * Declares an empty, uninstantiable class: its only constructor is private.
 */
package com.jetbrains.toolbox

class SerializerMarkerHolderB private constructor()
