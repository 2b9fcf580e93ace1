/*
 * Keeps an installed item and, in a suspend extension on PipelineHandler, passes it to
 * onApplicationStarted. The private companion fills a two-entry string table at class load. It
 * uses the same chunk walk as the sibling task classes, with its own base and mask values.
 */
package com.jetbrains.toolbox

class ApplicationStartupTask(private val lifetime: InstalledItem) {
    private suspend fun PipelineHandler.invokeSuspend() {
      onApplicationStarted(lifetime)
    }
  
   private companion object {
     private val strings: Array<String> = Array(2) { "" }

     init {
       var index = 0
       var encoded = ""
       var length = "".length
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
               0 -> 98
               1 -> 2
               2 -> 4
               3 -> 45
               4 -> 39
               5 -> 24
               else -> 28
             }
             // This base and these masks differ from the sibling classes, so each table decodes
             // only with its own values.
             cs[charIndex] = (ch.code xor (56 xor mask)).toChar()
           }
           java.lang.String(cs)
         }.intern()
         strings[index++] = decoded
         position += chunkLength.code
         // A cursor at or past the end stops the loop; otherwise the next char gives the next
         // chunk length.
         if (position >= length) break
         chunkLength = encoded[position]
       }
     }
   }
}
