/*
 * Converts ServerInfo to and from an encoder and decoder using a four-element descriptor built at
 * initialization. serialize hands the output it gets for the descriptor to ServerInfo.write.
 * deserialize either reads all four elements in order or loops over the indices the input reports,
 * recording each one in a bit mask. It then passes that mask to ServerInfo's hidden constructor,
 * which checks the required fields. The descriptor's strings come from a table decoded once from
 * packed literals.
 */
package com.jetbrains.toolbox.model

import c.b.Gl
import c.b.a.Gz
import c.b.b.GD
import c.b.bo
import c.b.c.Hf
import c.b.c.Hh
import c.b.d.H7
import c.b.d.HL
import c.b.d.HM
import c.b.d.In

@Deprecated(message="This synthesized declaration should not be used directly",
  replaceWith=ReplaceWith(expression=""), level=DeprecationLevel.HIDDEN)
object ServerInfoSerializer:HL<ServerInfo> {
  private val strings = unpackStrings()
  override val descriptor:GD
    /**
     * Elements are added in constructor order. Only the fourth, the nullable label, gets true; the
     * first three get false.
     */
    init{
      val h=H7(strings[5],this,4) 
      h.a(strings[0],false)
      h.a(strings[7],false)
      h.a(strings[3],false)
      h.a(strings[1],true)
      this.descriptor=h
    }
  override fun b():Array<Gl<*>> {
    return HM.a(this)
    }
  
  /**
   * There are three plain entries for the required strings and a wrapped entry for the nullable
   * label, in element order.
   */
  override fun a():Array<Gl<*>> {
    return arrayOf(In.b,In.b,In.b,Gz.a(In.b))
    }
  
  override fun serialize(encoder:Hh,value:ServerInfo){
    val output=encoder.b(descriptor)
    ServerInfo.write(value,output,descriptor)
    output.a(descriptor)
    }
  
  override fun deserialize(decoder:Hf):ServerInfo {
    // each set bit marks an element that was read
    var bitMask0=0
    var local0:String?=null
    var local1:String?=null
    var local2:String?=null
    var local3:String?=null
    val input=decoder.e(descriptor)
    var done0 = false
    // When input.b() returns true, all four elements are read in index order. The mask is then set
    // to Int.MAX_VALUE, so every presence bit the constructor checks counts as set.
    if(input.b()){
      local0=input.i(descriptor,0)
      local1=input.i(descriptor,1)
      local2=input.i(descriptor,2)
      local3=input.b(descriptor,3,In.b) as String?
      bitMask0 = Int.MAX_VALUE
      done0 = true
      }
    while(!done0){
      // Indices can arrive in any order. -1 ends the loop, and any index outside 0..3 is thrown
      // via bo.
      val index=input.b(descriptor)
      when(index){
        -1->{
          done0 = true
          }
        0->{
          local0=input.i(descriptor,0)
          bitMask0 = bitMask0 or 0b1
          }
        1->{
          local1=input.i(descriptor,1)
          bitMask0 = bitMask0 or 0b10
          }
        2->{
          local2=input.i(descriptor,2)
          bitMask0 = bitMask0 or 0b100
          }
        3->{
          // For index 3 the current local3 is passed into the call, unlike the three required
          // elements.
          local3=input.b(descriptor,3,In.b,local3) as String?
          bitMask0 = bitMask0 or 0b1000
          }
        else->throw bo(index)
        }
      }
    input.a(descriptor)
    // Missing required elements are detected in the constructor rather than here, using the
    // collected mask.
    return ServerInfo(bitMask0,local0,local1,local2,
      local3,null)
  }

  // Builds the table of encoded string constants
  private fun unpackStrings():Array<String> {
    // There are eight slots, filled by two unpack calls; the second starts at the slot the first
    // returns.
    val table=Array(8){""}
    val next=unpack("",7,119,table,0)
    unpack("",5,117,table,next)
    return table
    }

  // Splits a length-prefixed packed literal into chunks and decodes each into the table
  private fun unpack(packed:String,firstLength:Int,key:Int,table:Array<String>,start:Int):Int {
    var slot=start
    var length=firstLength
    var index=-1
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
    // A single-char chunk is first xored with 0x24.
    if(chars.size<2){
      chars[0]=(chars[0].code xor 0x24).toChar()
      }
    return chars
    }

  private fun decode(key:Int,chars:CharArray):String {
    for(i in chars.indices){
      // The position-cycled salt is xored with the key. With key 119, position 0 uses 119 xor 53 =
      // 66.
      val salt=when(i%7){
        0->53
        1->127
        2->20
        3->68
        4->118
        5->65
        else->36
        }
      chars[i]=(chars[i].code xor (key xor salt)).toChar()
      }
    return String(chars).intern()
    }
}
