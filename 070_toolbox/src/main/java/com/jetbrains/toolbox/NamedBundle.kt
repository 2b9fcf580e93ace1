/*
 * Pairs a patch bundle with a name and a path string.
 */
package com.jetbrains.toolbox

data class NamedBundle(val name: String, val path: String, val bundle: PatchBundle)
