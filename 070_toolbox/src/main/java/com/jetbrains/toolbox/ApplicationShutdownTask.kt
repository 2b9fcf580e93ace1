/*
 * Keeps an installed item and, in a suspend extension on PipelineHandler, passes it to
 * onApplicationStopped. The private companion fills a two-entry string table at class load. It
 * uses the same length-prefixed chunk walk and seven-position mask as the other task classes, with
 * its own values.
 */
package com.jetbrains.toolbox

class ApplicationShutdownTask(private val lifetime: InstalledItem) {
    private suspend fun PipelineHandler.invokeSuspend() {
      onApplicationStopped(lifetime)
    }
  
   private companion object {
     private val strings: Array<String> = Array(2) { "" }

     init {
       var index = 0
       var encoded = ""
       val length = "".length
       var chunkLength: Char = '\n'
       var position = -1
       while (true) {
         val decoded = encoded.substring(++position, position + chunkLength.code).toCharArray().let { cs ->
           if (cs.size < 2) cs[0] = (cs[0].code xor 28).toChar()
           cs
         }.let { cs ->
           for (charIndex in cs.indices) {
             val ch = cs[charIndex]
             val mask = when(charIndex % 7) {
               0 -> 3
               1 -> 19
               2 -> 87
               3 -> 109
               4 -> 46
               5 -> 56
               else -> 28
             }
             // Each char is XORed with one fixed value combined with the position's mask, so
             // applying the same step twice gives back the input.
             cs[charIndex] = (ch.code xor (79 xor mask)).toChar()
           }
           java.lang.String(cs)
         }.intern()
         strings[index++] = decoded
         position += chunkLength.code
         if (position >= length) break
         chunkLength = encoded[position]
       }
     }
   }
}
