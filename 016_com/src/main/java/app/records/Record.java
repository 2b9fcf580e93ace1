/*
 * Reads one record from a little-endian binary buffer and builds one through the mg builder.
 * fromBuffer finds the record from an offset stored at the buffer's position, and the getters then
 * read a name, a label, a flag byte and a nested table from field offsets 4, 6, 8 and 10. Build a
 * record by calling startRecord, then the add methods for slots 0 to 3, then endRecord.
 */
package app.records;

import com.b.a.mg;
import com.b.a.mj;
import com.jetbrains.toolbox.EntryPath;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class Record extends mj {
    static {
        if (getSlots() != null) {
            setSlots(new EntryPath[5]);
        }
    }

    public static Record fromBuffer(ByteBuffer buffer) {
        return fromBufferInto(buffer, new Record());
    }

    public static Record fromBufferInto(ByteBuffer buffer, Record target) {
        EntryPath[] currentSlots = getSlots();
        // This sets the byte order on the caller's buffer, so it stays little-endian after the
        // call. Example: with position 16 and a stored int of 12, the record starts at 28.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // the root table offset is stored at the current position
        Record record = target.initAt(buffer.getInt(buffer.position()) + buffer.position(), buffer);
        if (currentSlots != null)
            EntryPath.setDebug(
                    EntryPath.isNotDebug());
        return record;
    }

    public void init(int offset, ByteBuffer buffer) {
        b(offset, buffer);
    }

    public Record initAt(int offset, ByteBuffer buffer) {
        init(offset, buffer);
        return this;
    }

    public String getName() {
        int i = a(4);
        // A zero lookup means the field is absent and gives null; otherwise the value is added to
        // this.a to locate the string.
        return (i != 0) ? b(i + this.a) : null;
    }

    public String getLabel() {
        int i = a(6);
        return (i != 0) ? b(i + this.a) : null;
    }

    public byte getFlag() {
        int i = a(8);
        // An absent flag reads as 0, so it can't be told apart from a stored 0.
        return (i != 0) ? this.b.get(i + this.a) : 0;
    }

    public mj getChild(mj table) {
        EntryPath[] currentSlots = getSlots();
        int i = a(10);
        // The caller's table object is reused to read the child, so no new object is allocated; an
        // absent field gives null.
        mj child = (i != 0) ? a(table, i + this.a) : null;
        if (!EntryPath.isDebug())
            setSlots(new EntryPath[2]);
        return child;
    }

    public static void startRecord(mg builder) {
        // Four slots, matching indices 0 to 3 of the add methods below.
        builder.e(4);
    }

    public static void addSizeField(mg builder, int value) {
        builder.b(0, value, 0);
    }

    public static void addIndexField(mg builder, int value) {
        builder.b(1, value, 0);
    }

    public static void addFlagField(mg builder, byte value) {
        builder.a(2, value, 0);
    }

    public static void addTotalField(mg builder, int value) {
        builder.b(3, value, 0);
    }

    public static int endRecord(mg builder) {
        // Returns the offset of the finished record for the caller to use.
        return builder.e();
    }

    public static void setSlots(EntryPath[] newSlots) {
        slots = newSlots;
    }

    public static EntryPath[] getSlots() {
        return slots;
    }

    /**
     * One static array shared by every Record instance.
     */
    private static EntryPath[] slots;
}
