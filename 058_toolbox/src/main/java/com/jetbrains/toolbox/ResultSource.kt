/*
 * Produces an EntrySet for a trigger, or returns the latest one.
 */
package com.jetbrains.toolbox

interface ResultSource
{
    fun compute(trigger: UpdateTrigger): EntrySet
    fun snapshot(): EntrySet
}
