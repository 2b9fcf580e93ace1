/*
 * Declares an empty singleton object with no fields or functions to call.
 */
package com.jetbrains.toolbox.serialization

object ItemListsSerializerCompanion {}
