/*
 * Bundles a list of Chunk records with recorder, product and device strings.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * Serialization requires Chunk to be serializable as well.
 */
@Serializable
data class Metrics(val recorder: String, val product:String, val device:String, val records:List<Chunk>)
