/*
 * Reads title, summary, level and child fields from a table in a little-endian ByteBuffer, and
 * offers static helpers that build a four-slot table through ZJ0. A static state value is set to
 * 117 when the class loads. getRoot clears the ProductInfo2 cache key when the state is zero, and
 * getChild increments the state whenever that cache key is null, so both methods share the state
 * field and ProductInfo2.
 */
package process;

import com.Zb.Za.ZJ0;
import com.Zb.Za.Zyg;
import com.jetbrains.toolbox.ProductInfo2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import kotlin.Zd7;

public final class Settings extends Zyg {
  
  // Reads the root table; the buffer is switched to little-endian order first.
  public static Settings getRoot(ByteBuffer _bb) {
    return getRoot(_bb, new Settings());
  }
  public static Settings getRoot(ByteBuffer _bb, Settings obj) {
    int currentState = getState();
    _bb.order(ByteOrder.LITTLE_ENDIAN);
    try {
      // The root offset is the int stored at the buffer position plus that position. For example,
      // position 8 holding 16 gives offset 24.
      Settings ret =
        obj.wrap(_bb.getInt(_bb.position()) + _bb.position(), _bb);
      // Uses the state read before wrap.
      if (currentState == 0) {
        ProductInfo2.setCacheKey("");
      }
      return ret;
    }
    catch (Zd7 t) {
      throw passThrough(t);
    }
  }
  public void initTable(int offset, ByteBuffer _bb) {
    Zb(offset, _bb);
  }
  public Settings wrap(int offset, ByteBuffer _bb) {
    initTable(offset, _bb);
    return this;
  }
  
  public String getTitle() {
    // The field offsets step by two: 4 for title, 6 for summary, 8 for level and 10 for child. A
    // zero offset means the title is absent, so the method returns null.
    int o = Zb(4);
    try {
      return o != 0 ? Za(o + Zf) : null;
    }
    catch (Zd7 t) {
      throw passThrough(t);
    }
  }
  
  public String getSummary() {
    int o = Zb(6);
    try {
      return o != 0 ? Za(o + Zf) : null;
    }
    catch (Zd7 t) {
      throw passThrough(t);
    }
  }
  
  public byte getLevel() {
    int o = Zb(8);
    try {
      // When the field is absent the level defaults to 0. Otherwise a single byte is read at the
      // field position.
      return o != 0 ? Ze.get(o + Zf) : 0;
    }
    catch (Zd7 t) {
      throw passThrough(t);
    }
  }
  
  
  public Zyg getChild(Zyg obj) {
    int currentState = getState();
    int o = Zb(10);
    Zyg ret = null;
    try {
      try {
        ret = o != 0 ? Za(obj, o + Zf) : null;
      }
      catch (Zd7 t) {
        throw passThrough(t);
      }
      // Both branches return the same ret. The only difference is that a null cache key also bumps
      // the state by one.
      if (ProductInfo2.getCacheKey() == null) {
        currentState++; setState(currentState);
      }
      else {
        return ret;
      }
    }
    catch (Zd7 t) {
      throw passThrough(t);
    }
    return ret;
  }
  
  public static void startObject(ZJ0 builder) {
    // Reserves four field slots, which the add methods fill at indexes 0 to 3.
    builder.Zb(4); }
  
  
  public static void addNumber(ZJ0 builder, int number) {
    builder.Za(0, number, 0);
  }
  public static void addCount(ZJ0 builder, int count) {
    builder.Za(1, count, 0);
  }
  public static void addLevel(ZJ0 builder, byte level) {
    builder.Za(2, level, 0);
  }
  public static void addChild(ZJ0 builder, int childOffset) {
    builder.Za(3, childOffset, 0);
  }
  public static int endTable(ZJ0 builder) {
    return builder.Zd(); }
  static {
    
    // The state field has no initializer, so it is still 0 here, and class loading sets it to 117.
    if (getState() == 0) {
      setState(117);
    }
  }
  private static int state;
  public static void setState(int state) {
    Settings.state = state;
  }
  public static int getState() {
    return state;
  }
  public static int probe() {
    int currentState = getState();
    try {
      // Returns 82 only while the state is zero, and 0 otherwise.
      return currentState == 0 ? 82 : 0;
    }
    catch (Zd7 t) {
      throw passThrough(t);
    }
  }
  private static Zd7 passThrough(Zd7 exc) {
    return exc;
  }
}
