/*
 * Offers read access to the current EntrySet, with no compute step.
 */
package com.jetbrains.toolbox

interface Snapshotter
{
    fun snapshot(): EntrySet
}
