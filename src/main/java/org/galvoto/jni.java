/*
 * Exposes native object and Lua-context routines to Java as static methods, each forwarding to the
 * matching native declaration in jniJNI. Wrapper objects (Class_t, LuaContext_t, SWIGTYPE_p_void)
 * travel as a long address from getCPtr, usually together with the wrapper itself. Native
 * addresses that come back are re-wrapped, with 0 turned into null. No state is kept on the Java
 * side: the current class and global context live in native variables reached through the set/get
 * pairs.
 */
package org.galvoto;

public class jni {
  /**
   * Returns null when the native call yields address 0; otherwise a new SWIGTYPE_p_void around the
   * returned address, built with false as its second argument.
   */
  public static SWIGTYPE_p_void obj_create_autoreleased(Class_t aClass) {
    // The class travels twice, as its address and as the Class_t itself, so the Java object stays
    // referenced while the native call runs.
    long cPtr = jniJNI.obj_create_autoreleased(Class_t.getCPtr(aClass), aClass);
    // A new wrapper is built on every call, so two results holding the same native address are
    // still different Java objects and must not be compared with ==.
    return (cPtr == 0) ? null : new SWIGTYPE_p_void(cPtr, false);
  }

  /**
   * Differs from obj_create_autoreleased only in which native entry point it calls; the null
   * mapping and wrapping are the same.
   */
  public static SWIGTYPE_p_void obj_create(Class_t aClass) {
    long cPtr = jniJNI.obj_create(Class_t.getCPtr(aClass), aClass);
    return (cPtr == 0) ? null : new SWIGTYPE_p_void(cPtr, false);
  }

  /**
   * Only the address of aObj is passed, with no wrapper alongside; the returned address is wrapped
   * anew even when it equals the input.
   */
  public static SWIGTYPE_p_void obj_retain(SWIGTYPE_p_void aObj) {
    long cPtr = jniJNI.obj_retain(SWIGTYPE_p_void.getCPtr(aObj));
    return (cPtr == 0) ? null : new SWIGTYPE_p_void(cPtr, false);
  }

  /**
   * Returns nothing and leaves the aObj wrapper unchanged, still holding the same address.
   */
  public static void obj_release(SWIGTYPE_p_void aObj) {
    jniJNI.obj_release(SWIGTYPE_p_void.getCPtr(aObj));
  }

  public static SWIGTYPE_p_void obj_autorelease(SWIGTYPE_p_void aObj) {
    long cPtr = jniJNI.obj_autorelease(SWIGTYPE_p_void.getCPtr(aObj));
    return (cPtr == 0) ? null : new SWIGTYPE_p_void(cPtr, false);
  }

  /**
   * The class address from the native side becomes a fresh Class_t, or null for 0.
   */
  public static Class_t obj_getClass(SWIGTYPE_p_void aObj) {
    long cPtr = jniJNI.obj_getClass(SWIGTYPE_p_void.getCPtr(aObj));
    return (cPtr == 0) ? null : new Class_t(cPtr, false);
  }

  /**
   * The native boolean is returned as is, with no null mapping.
   */
  public static boolean obj_isClass(SWIGTYPE_p_void aObj, Class_t aClass) {
    return jniJNI.obj_isClass(SWIGTYPE_p_void.getCPtr(aObj), Class_t.getCPtr(aClass), aClass);
  }

  /**
   * Writes a native-side variable, so the value is shared by every caller of getClass_LuaContext,
   * not stored in this class.
   */
  public static void setClass_LuaContext(Class_t value) {
    jniJNI.Class_LuaContext_set(Class_t.getCPtr(value), value);
  }

  /**
   * Each call wraps the stored address in a new Class_t, so repeated reads give distinct Java
   * objects for one native class.
   */
  public static Class_t getClass_LuaContext() {
    long cPtr = jniJNI.Class_LuaContext_get();
    return (cPtr == 0) ? null : new Class_t(cPtr, false);
  }

  public static void setGlobalLuaContext(LuaContext_t value) {
    jniJNI.GlobalLuaContext_set(LuaContext_t.getCPtr(value), value);
  }

  /**
   * Like getClass_LuaContext, the stored context comes back in a new LuaContext_t on every call,
   * or null while the address is 0.
   */
  public static LuaContext_t getGlobalLuaContext() {
    long cPtr = jniJNI.GlobalLuaContext_get();
    return (cPtr == 0) ? null : new LuaContext_t(cPtr, false);
  }

  /**
   * Takes no context argument and acts only on native-side state, as does luaCtx_teardown below.
   */
  public static void luaCtx_init() {
    jniJNI.luaCtx_init();
  }

  public static void luaCtx_teardown() {
    jniJNI.luaCtx_teardown();
  }

  /**
   * A 0 address from the native side yields null, so callers must check before using the context.
   */
  public static LuaContext_t luaCtx_createContext() {
    long cPtr = jniJNI.luaCtx_createContext();
    return (cPtr == 0) ? null : new LuaContext_t(cPtr, false);
  }

  public static void luaCtx_getglobal(LuaContext_t aCtx, String k) {
    jniJNI.luaCtx_getglobal(LuaContext_t.getCPtr(aCtx), aCtx, k);
  }

  public static void luaCtx_pop(LuaContext_t aCtx, int n) {
    jniJNI.luaCtx_pop(LuaContext_t.getCPtr(aCtx), aCtx, n);
  }

  public static void luaCtx_createtable(LuaContext_t aCtx, int narr, int nrec) {
    jniJNI.luaCtx_createtable(LuaContext_t.getCPtr(aCtx), aCtx, narr, nrec);
  }

  public static void luaCtx_getfield(LuaContext_t aCtx, int idx, String k) {
    jniJNI.luaCtx_getfield(LuaContext_t.getCPtr(aCtx), aCtx, idx, k);
  }

  public static void luaCtx_setfield(LuaContext_t aCtx, int idx, String k) {
    jniJNI.luaCtx_setfield(LuaContext_t.getCPtr(aCtx), aCtx, idx, k);
  }

  /**
   * The three ints pass through unchanged, with no range check on the Java side, and the native
   * boolean is returned directly.
   */
  public static boolean luaCtx_pcall(LuaContext_t aCtx, int nargs, int nrseults, int errfunc) {
    return jniJNI.luaCtx_pcall(LuaContext_t.getCPtr(aCtx), aCtx, nargs, nrseults, errfunc);
  }

  public static boolean luaCtx_executeFile(LuaContext_t aCtx, String aPath) {
    return jniJNI.luaCtx_executeFile(LuaContext_t.getCPtr(aCtx), aCtx, aPath);
  }

  public static boolean luaCtx_executeString(LuaContext_t aCtx, String aScript) {
    return jniJNI.luaCtx_executeString(LuaContext_t.getCPtr(aCtx), aCtx, aScript);
  }

  public static boolean luaCtx_addSearchPath(LuaContext_t aCtx, String aPath) {
    return jniJNI.luaCtx_addSearchPath(LuaContext_t.getCPtr(aCtx), aCtx, aPath);
  }

  public static void luaCtx_pushvalue(LuaContext_t aCtx, int idx) {
    jniJNI.luaCtx_pushvalue(LuaContext_t.getCPtr(aCtx), aCtx, idx);
  }

  public static void luaCtx_pushnil(LuaContext_t aCtx) {
    jniJNI.luaCtx_pushnil(LuaContext_t.getCPtr(aCtx), aCtx);
  }

  /**
   * The value is a 32-bit float, so a double such as 0.1 must be cast and arrives as about
   * 0.100000001.
   */
  public static void luaCtx_pushnumber(LuaContext_t aCtx, float n) {
    jniJNI.luaCtx_pushnumber(LuaContext_t.getCPtr(aCtx), aCtx, n);
  }

  public static void luaCtx_pushinteger(LuaContext_t aCtx, int n) {
    jniJNI.luaCtx_pushinteger(LuaContext_t.getCPtr(aCtx), aCtx, n);
  }

  public static void luaCtx_pushstring(LuaContext_t aCtx, String s) {
    jniJNI.luaCtx_pushstring(LuaContext_t.getCPtr(aCtx), aCtx, s);
  }

  /**
   * The flag is an int rather than a Java boolean; the native code receives the int exactly as
   * given.
   */
  public static void luaCtx_pushboolean(LuaContext_t aCtx, int b) {
    jniJNI.luaCtx_pushboolean(LuaContext_t.getCPtr(aCtx), aCtx, b);
  }

  /**
   * Unlike aCtx, ptr is passed only as an address with no wrapper object beside it.
   */
  public static void luaCtx_pushlightuserdata(LuaContext_t aCtx, SWIGTYPE_p_void ptr) {
    jniJNI.luaCtx_pushlightuserdata(LuaContext_t.getCPtr(aCtx), aCtx, SWIGTYPE_p_void.getCPtr(ptr));
  }

  /**
   * Returns the native boolean for the given reference id unchanged.
   */
  public static boolean luaCtx_pushScriptHandler(LuaContext_t aCtx, int aRefId) {
    return jniJNI.luaCtx_pushScriptHandler(LuaContext_t.getCPtr(aCtx), aCtx, aRefId);
  }

  public static void luaCtx_unregisterScriptHandler(LuaContext_t aCtx, int aRefId) {
    jniJNI.luaCtx_unregisterScriptHandler(LuaContext_t.getCPtr(aCtx), aCtx, aRefId);
  }

  public static void luaCtx_concat(LuaContext_t aCtx, int n) {
    jniJNI.luaCtx_concat(LuaContext_t.getCPtr(aCtx), aCtx, n);
  }

  /**
   * The int result is passed back without conversion to boolean.
   */
  public static int luaCtx_next(LuaContext_t aCtx, int index) {
    return jniJNI.luaCtx_next(LuaContext_t.getCPtr(aCtx), aCtx, index);
  }

  /**
   * This and the is* queries below all return raw ints from the native side.
   */
  public static int luaCtx_type(LuaContext_t aCtx, int idx) {
    return jniJNI.luaCtx_type(LuaContext_t.getCPtr(aCtx), aCtx, idx);
  }

  public static int luaCtx_isnumber(LuaContext_t aCtx, int idx) {
    return jniJNI.luaCtx_isnumber(LuaContext_t.getCPtr(aCtx), aCtx, idx);
  }

  public static int luaCtx_isstring(LuaContext_t aCtx, int idx) {
    return jniJNI.luaCtx_isstring(LuaContext_t.getCPtr(aCtx), aCtx, idx);
  }

  public static int luaCtx_isuserdata(LuaContext_t aCtx, int idx) {
    return jniJNI.luaCtx_isuserdata(LuaContext_t.getCPtr(aCtx), aCtx, idx);
  }

  public static int luaCtx_istable(LuaContext_t aCtx, int idx) {
    return jniJNI.luaCtx_istable(LuaContext_t.getCPtr(aCtx), aCtx, idx);
  }

  public static int luaCtx_islightuserdata(LuaContext_t aCtx, int idx) {
    return jniJNI.luaCtx_islightuserdata(LuaContext_t.getCPtr(aCtx), aCtx, idx);
  }

  public static int luaCtx_isnil(LuaContext_t aCtx, int idx) {
    return jniJNI.luaCtx_isnil(LuaContext_t.getCPtr(aCtx), aCtx, idx);
  }

  public static int luaCtx_isboolean(LuaContext_t aCtx, int idx) {
    return jniJNI.luaCtx_isboolean(LuaContext_t.getCPtr(aCtx), aCtx, idx);
  }

  public static int luaCtx_isfunction(LuaContext_t aCtx, int idx) {
    return jniJNI.luaCtx_isfunction(LuaContext_t.getCPtr(aCtx), aCtx, idx);
  }

  public static int luaCtx_isnone(LuaContext_t aCtx, int idx) {
    return jniJNI.luaCtx_isnone(LuaContext_t.getCPtr(aCtx), aCtx, idx);
  }

  /**
   * The result is a float, matching luaCtx_pushnumber, so the value holds only 32-bit precision.
   */
  public static float luaCtx_tonumber(LuaContext_t aCtx, int idx) {
    return jniJNI.luaCtx_tonumber(LuaContext_t.getCPtr(aCtx), aCtx, idx);
  }

  public static int luaCtx_tointeger(LuaContext_t aCtx, int idx) {
    return jniJNI.luaCtx_tointeger(LuaContext_t.getCPtr(aCtx), aCtx, idx);
  }

  public static int luaCtx_toboolean(LuaContext_t aCtx, int idx) {
    return jniJNI.luaCtx_toboolean(LuaContext_t.getCPtr(aCtx), aCtx, idx);
  }

  /**
   * Returns the String produced by the native call.
   */
  public static String luaCtx_tostring(LuaContext_t aCtx, int idx) {
    return jniJNI.luaCtx_tostring(LuaContext_t.getCPtr(aCtx), aCtx, idx);
  }

}
