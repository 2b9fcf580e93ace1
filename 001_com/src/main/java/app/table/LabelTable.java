/*
 * Reads and builds a one-field table holding a string label, following the same TableBuilder
 * pattern as BinaryTable. getLabel also replaces BinaryTable's shared string array with a new
 * three-slot one whenever SerializableBase's flag is 0.
 */
package app.table;

import com.buffer.format.BufferTable;
import com.buffer.format.TableBuilder;
import com.jetbrains.toolbox.SerializableBase;

public final class LabelTable extends BufferTable {
  public String getLabel() {
    String[] strings = BinaryTable.getStrings();
    int offset = this.fieldOffset(4);
    String label = offset != 0?this.readString(offset + this.bufferPosition):null;
    if(SerializableBase.getFlag() == 0) {
      BinaryTable.setStrings(new String[3]);
    }

    return label;
  }

  public static void startLabel(TableBuilder builder) {
    // One slot, filled at index 0 by addValue.
    builder.startObject(1);
  }

  public static void addValue(TableBuilder builder, int i) {
    builder.addOffset(0, i, 0);
  }

  public static int endLabel(TableBuilder builder) {
    return builder.endObject();
  }

}
