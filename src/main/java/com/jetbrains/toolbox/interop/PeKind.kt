/*
 * Names the two optional-header formats PortableExecutable tells apart.
 */
package com.jetbrains.toolbox.interop

enum class PeKind {
  PE32,
  PE32Plus
}
