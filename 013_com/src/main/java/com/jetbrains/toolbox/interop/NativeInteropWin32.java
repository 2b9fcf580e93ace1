/*
 * Declares JNA bindings to a native library for enumerating Visual Studio instances, creating and
 * reading shortcut files, checking window visibility and connection state, and selecting a file in
 * Explorer. INSTANCE is built once, when the interface initializes. On Windows it loads the
 * library with Unicode options, so WString arguments are passed as wide strings. On other
 * platforms it is an in-process stub that reports an unrestricted connection, false for the other
 * boolean calls and an empty result for readLnkFile.
 */
package com.jetbrains.toolbox.interop;

import com.jetbrains.toolbox.PlatformInfo;
import com.sun.jna.Callback;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.WString;
import com.sun.jna.win32.W32APIOptions;

import kotlin.Zd7;

public interface NativeInteropWin32 extends Library {
  
  
  
  /**
   * The native code calls this once for each instance it finds, passing the instance id, install
   * path, version and product name.
   */
  interface VisualStudio2017InstanceCallback extends Callback {
    void invoke(WString instanceId, WString installPath, WString version, WString productName);
  }
  
  
  boolean enumerateVisualStudio2017PlusInstances(VisualStudio2017InstanceCallback callback);
  
  boolean processHasAtLeastOneVisibleWindow(long pid);
  boolean isUnrestrictedConnection();
  NativeInteropWin32 INSTANCE =
    createInstance();
  
  // Loads the native library when supported, otherwise returns a no-op fallback.
  private static NativeInteropWin32 createInstance() {
    try {
      // A Zd7 thrown while loading is rethrown, so a failed load on Windows never falls back to
      // the stub.
      if (PlatformInfo.current.isWindows()) {
        return (NativeInteropWin32) Native.load("jetbrains-toolbox-interop", NativeInteropWin32.class,
          W32APIOptions.UNICODE_OPTIONS);
      }
    }
    catch (Zd7 t) {
      throw passThrough(t);
    }
    return new NativeInteropWin32() {
      @Override
      public boolean isUnrestrictedConnection() {
        // isUnrestrictedConnection is the only stub method that returns true.
        return true;
      }
      
      @Override
      public boolean openExplorerAndSelect(WString fullPath) {
        return false;
      }
      
      @Override
      public boolean processHasAtLeastOneVisibleWindow(long pid) {
        return false;
      }
      
      @Override
      public boolean createLnkFile(WString fileName, WString linkTo, WString arguments) {
        return false;
      }
      
      @Override
      public LnkInfo readLnkFile(WString fileName) {
        // Returns a new default LnkInfo rather than null, so callers get an object back.
        return new LnkInfo();
      }
      
      @Override
      public void freeLnkInfo(LnkInfo info) {
      }
      
      @Override
      public boolean enumerateVisualStudio2017PlusInstances(NativeInteropWin32.VisualStudio2017InstanceCallback callback) {
        return false;
      }
    };
  }
  
  
  boolean createLnkFile(WString fileName, WString linkTo, WString arguments);
  LnkInfo readLnkFile(WString fileName);
  void freeLnkInfo(LnkInfo info);
  boolean openExplorerAndSelect(WString fullPath);
  
  /**
   * Returns its argument unchanged, so call sites can write throw passThrough(t).
   */
  private static Zd7 passThrough(Zd7 exc) {
    return exc;
  }
}
