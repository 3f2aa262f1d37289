/*
 * Holds a handle as a long together with the cMemoryOwn flag given at construction; getCPtr maps
 * null to 0.
 */
package org.galvoto;

public class _Obj_guts {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected _Obj_guts(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(_Obj_guts obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
