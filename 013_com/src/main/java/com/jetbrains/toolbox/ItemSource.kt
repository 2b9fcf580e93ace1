/*
 * Exposes a list of AlgorithmValue items and a separate Long size.
 */
package com.jetbrains.toolbox

interface ItemSource {
    val items: List<AlgorithmValue>
    val size: Long
}
