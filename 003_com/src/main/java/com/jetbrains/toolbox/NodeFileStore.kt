/*
 * Reads and writes node files through NodeCodec. A missing file reads as a newly built object
 * instead of failing, and each write replaces the file's whole content.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File

public object NodeFileStore {
   public fun read(path: File): fR {
      return if (!path.exists()) buildObject() else NodeCodec.fromString(path.readText());
   }

   public fun writeText(path: File, node: fR) {
      path.writeText(NodeCodec.toText(node));
   }

   public fun writeFormattedText(path: File, node: fR) {
      path.writeText(NodeCodec.toFormattedText(node));
   }
}
