/*
 * Holds a handle as a long together with the cMemoryOwn flag given at construction; getCPtr maps
 * null to 0.
 */
package org.galvoto;

public class Class_t {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected Class_t(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(Class_t obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
