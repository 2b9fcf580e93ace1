/*
 * Declares FeedDefaults as an empty class with no fields, constructors beyond the default, or
 * methods.
 */
package com.jetbrains.toolbox.serialization

class FeedDefaults
