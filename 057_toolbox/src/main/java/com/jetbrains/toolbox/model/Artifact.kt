/*
 * Holds an artifact's private name and path as a serializable value.
 */
package com.jetbrains.toolbox.model

import c.b.Serializable

@Serializable
data class Artifact(private val name: String, private val path: String)
