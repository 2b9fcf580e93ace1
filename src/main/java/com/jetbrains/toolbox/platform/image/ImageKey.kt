package com.jetbrains.toolbox.platform.image

import kotlin.reflect.KClass

/**
 * Names an image by the class that owns a set of keys (its qualifier) and a name within that set;
 * an image provider answers the keys of its own set.
 */
data class ImageKey(val qualifier: KClass<*>, val name: String) {
  override fun toString(): String = "${qualifier.qualifiedName}.$name"
}

fun imageKey(qualifier: KClass<*>, name: String): ImageKey = ImageKey(qualifier, name)

/** The name within the key's set. */
val ImageKey.shortName: String
  get() = name

fun ImageKey.shortName(): String = name

fun ImageKey.isQualifiedBy(qualifier: KClass<*>): Boolean = this.qualifier == qualifier
