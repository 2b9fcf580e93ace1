/*
 * Thin wrapper over a shared factory that turns bytes, text or streams into nodes and turns nodes
 * back into compact or formatted text.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR
import java.io.InputStream

public object NodeCodec {
   /**
    * Unlike the string and stream readers, this one returns the parsed node without passing it
    * through asObjectOrEmpty.
    */
   public fun fromBytes(bytes: ByteArray): fN {
      return factory.a(bytes);
   }

   public fun fromString(value: String): fR {
      return asObjectOrEmpty(factory.a(value));
   }

   public fun fromStream(stream: InputStream): fR {
      return asObjectOrEmpty(factory.a(stream));
   }

   public fun toText(node: fR): String {
      return factory.f().a(node);
   }

   public fun toFormattedText(node: fR): String {
      return factory.g().a(node);
   }
}
