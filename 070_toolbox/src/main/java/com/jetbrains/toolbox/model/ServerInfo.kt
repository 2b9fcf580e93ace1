/*
 * Holds a server's host, user, path and an optional label, and carries the two routines its
 * serializer calls: write, which passes each field to the output by element index, and a hidden
 * constructor that rebuilds an instance from a presence bit mask. The strings thrown for missing
 * fields come from a table that the companion object decodes once from packed literals.
 */
package com.jetbrains.toolbox.model

import c.b.Gs
import c.b.b.GD
import c.b.bn
import c.b.c.Hd
import c.b.d.Il
import c.b.d.In

@Gs
class ServerInfo(val host:String, val user:String, val path:String, val label:String?=null){
  companion object Companion{
    private val strings = unpackStrings()
    /**
     * Indices 0 to 2 follow the constructor's required fields. The label at index 3 is passed only
     * when it is non-null or when the output's check on index 3 returns true, so a null label can
     * be left out.
     */
    @JvmStatic
    fun write(self:ServerInfo,output:Hd,serialDesc:GD){
      output.a(serialDesc,0,self.host)
      output.a(serialDesc,1,self.user)
      output.a(serialDesc,2,self.path)
      if(self.label!=null||output.a(serialDesc,3)){
        output.b(serialDesc,3,In.b,self.label)
        }
      }

    // Builds the table of encoded string constants
    private fun unpackStrings():Array<String> {
      // There are nine slots. The first unpack call returns the slot after its last entry, so the
      // second call goes on filling from there.
      val table=Array(9){""}
      val next=unpack("",7,67,table,0)
      unpack("",7,18,table,next)
      return table
      }

    // Splits a length-prefixed packed literal into chunks and decodes each into the table
    private fun unpack(packed:String,firstLength:Int,key:Int,table:Array<String>,start:Int):Int {
      var slot=start
      var length=firstLength
      var index=-1
      // Each chunk after the first is preceded by one char whose code gives its length. With
      // firstLength 7, chars 0..6 form the first chunk, char 7 gives the next length n, and the
      // next chunk is chars 8..7+n. Index starts at -1 so the first increment lands on 0.
      while(true){
        index++
        table[slot++]=decode(key,mask(packed.substring(index,index+length)))
        index+=length
        if(index>=packed.length){
          return slot
          }
        length=packed[index].code
        }
      }

    private fun mask(chunk:String):CharArray {
      val chars=chunk.toCharArray()
      // Only a single-char chunk gets this extra xor with 4 before decoding.
      if(chars.size<2){
        chars[0]=(chars[0].code xor 4).toChar()
        }
      return chars
      }

    private fun decode(key:Int,chars:CharArray):String {
      for(i in chars.indices){
        // The salt repeats every seven positions and is xored with the key, so the same char
        // decodes differently at different positions. With key 67, position 0 uses 67 xor 34 = 97.
        val salt=when(i%7){
          0->34
          1->119
          2->52
          3->41
          4->101
          5->119
          else->4
          }
        chars[i]=(chars[i].code xor (key xor salt)).toChar()
        }
      return String(chars).intern()
      }
  }
  
  @Deprecated(message="This synthesized declaration should not be used directly",
    replaceWith=ReplaceWith(expression=""), level=DeprecationLevel.HIDDEN)
  /**
   * Each bit of seen1 marks an element that was read: 1 host, 2 user, 4 path, 8 label. A missing
   * required element throws; for example, seen1 = 0b0101 throws at user.
   */
  constructor(seen1:Int, host:String?, user:String?, path:String?, label:String?, 
    serializationConstructorMarker:Il?):this(
    if((seen1 and 1)==0) throw bn(strings[0]) else host as String,
    if((seen1 and 2)==0) throw bn(strings[8]) else user as String,
    if((seen1 and 4)==0) throw bn(strings[1]) else path as String,
    // the optional label falls back to null when it was not read
    if((seen1 and 8)==0) null else label)
  
}
