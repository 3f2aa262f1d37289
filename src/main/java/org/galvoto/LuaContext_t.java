/*
 * Holds a handle as a long together with the cMemoryOwn flag given at construction; getCPtr maps a
 * null object to 0.
 */
package org.galvoto;

public class LuaContext_t {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected LuaContext_t(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(LuaContext_t obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
