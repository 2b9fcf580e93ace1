/*
 * Reads and builds a four-field table laid out in a ByteBuffer. getRootAs and initRoot find the
 * root by reading a little-endian int at the buffer's current position, and the getters read each
 * field relative to that root, giving null or 0 when the field's offset is 0. The static builder
 * methods write four slots through a TableBuilder, bracketed by startTable and endTable. A static
 * String array is shared with LabelTable through getStrings and setStrings, and whether it is null
 * decides if initRoot increments SerializableBase's flag.
 */
package app.table;

import com.buffer.format.BufferTable;
import com.buffer.format.TableBuilder;
import com.jetbrains.toolbox.SerializableBase;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class BinaryTable extends BufferTable {
  /**
   * Shared across the class and LabelTable; created with five slots at class load only when still
   * null, and replaced by LabelTable.getLabel.
   */
  private static String[] strings;

  static {
    if(getStrings() == null) {
      setStrings(new String[5]);
    }
  }

  public static BinaryTable getRootAs(ByteBuffer byteBuffer) {
    return initRoot(byteBuffer, new BinaryTable());
  }

  public static BinaryTable initRoot(ByteBuffer byteBuffer, BinaryTable target) {
    String[] markers = getStrings();
    // Changes the caller's buffer order for all later reads. The root sits at the stored int plus
    // the current position, e.g. position 8 holding 12 gives 20.
    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
    BinaryTable root = target.wrapAt(byteBuffer.getInt(byteBuffer.position()) + byteBuffer.position(), byteBuffer);
    // The array was read before wrapAt, so a null array at entry raises the global flag by exactly
    // one per call.
    if(markers == null) {
      int flag = SerializableBase.getFlag();
      ++flag;
      SerializableBase.setFlag(flag);
    }

    return root;
  }

  public void initAt(int i, ByteBuffer byteBuffer) {
    this.reset(i, byteBuffer);
  }

  public BinaryTable wrapAt(int i, ByteBuffer byteBuffer) {
    this.initAt(i, byteBuffer);
    return this;
  }

  public String getName() {
    int offset = this.fieldOffset(4);
    // A zero offset marks the field as absent, so null is returned instead of reading a string.
    return offset != 0?this.readString(offset + this.bufferPosition):null;
  }

  public String getTitle() {
    int offset = this.fieldOffset(6);
    return offset != 0?this.readString(offset + this.bufferPosition):null;
  }

  public byte getFlag() {
    int offset = this.fieldOffset(8);
    // Reads one raw byte at the field; an absent field reads as 0.
    return (byte)(offset != 0?this.buffer.get(offset + this.bufferPosition):0);
  }

  public BufferTable getChild(BufferTable child) {
    int offset = this.fieldOffset(10);
    // The caller supplies the child object that readTable fills; null when the field is absent.
    return offset != 0?this.readTable(child, offset + this.bufferPosition):null;
  }

  public static void startTable(TableBuilder builder) {
    // Four slots, matching indices 0 to 3 used by the add methods below, each with a default of 0.
    builder.startObject(4);
  }

  public static void addNameOffset(TableBuilder builder, int i) {
    builder.addOffset(0, i, 0);
  }

  public static void addSizeField(TableBuilder builder, int i) {
    builder.addOffset(1, i, 0);
  }

  public static void addFlag(TableBuilder builder, byte b) {
    builder.addByte(2, b, 0);
  }

  public static void addChildOffset(TableBuilder builder, int i) {
    builder.addOffset(3, i, 0);
  }

  public static int endTable(TableBuilder builder) {
    return builder.endObject();
  }

  public static void setStrings(String[] values) {
    strings = values;
  }

  public static String[] getStrings() {
    return strings;
  }

}
