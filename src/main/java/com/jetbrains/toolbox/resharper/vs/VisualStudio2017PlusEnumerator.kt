/*
 * Supplies the VS 2017+ installs that VisualStudio2017PlusDetector checks on disk.
 */
package com.jetbrains.toolbox.resharper.vs

import com.jetbrains.toolbox.resharper.model.VisualStudio2017PlusInstance

interface VisualStudio2017PlusEnumerator {
    fun enumerateInstances(): Set<VisualStudio2017PlusInstance>
}
