/*
 * Declares the native entry points behind the jni wrappers as static native methods, plus field
 * accessors and allocators for three native structs. Because every method is native, any call made
 * before the JVM has loaded a library defining it throws UnsatisfiedLinkError. A struct-typed
 * argument travels as a long address, mostly followed by its Java wrapper. Field accessors follow
 * a Type_field_get/set pattern, and new_/delete_ pairs allocate and free structs.
 */
package org.galvoto;

public class jniJNI {
  /**
   * new_LuaContext_t returns a raw address; delete_LuaContext_t takes only that long, with no
   * wrapper object.
   */
  public final static native long new_LuaContext_t();
  public final static native void delete_LuaContext_t(long jarg1);
  /**
   * The _guts field has type _Obj_guts; its getter returns an address and its setter takes the new
   * value both as an address and as the _Obj_guts wrapper.
   */
  public final static native long LuaContext_t__guts_get(long jarg1, LuaContext_t jarg1_);
  public final static native void LuaContext_t__guts_set(long jarg1, LuaContext_t jarg1_, long jarg2, _Obj_guts jarg2_);
  /**
   * luaState is read and written as a plain long, with no wrapper type on either side.
   */
  public final static native long LuaContext_t_luaState_get(long jarg1, LuaContext_t jarg1_);
  public final static native void LuaContext_t_luaState_set(long jarg1, LuaContext_t jarg1_, long jarg2);
  /**
   * _Obj_guts carries an int referenceCount and an isa field of type Class_t, each with a get/set
   * pair.
   */
  public final static native long new__Obj_guts();
  public final static native void delete__Obj_guts(long jarg1);
  public final static native int _Obj_guts_referenceCount_get(long jarg1, _Obj_guts jarg1_);
  public final static native void _Obj_guts_referenceCount_set(long jarg1, _Obj_guts jarg1_, int jarg2);
  public final static native long _Obj_guts_isa_get(long jarg1, _Obj_guts jarg1_);
  public final static native void _Obj_guts_isa_set(long jarg1, _Obj_guts jarg1_, long jarg2, Class_t jarg2_);
  /**
   * Class_t has a String name, an int instanceSize and a destructor field, each reached through
   * its own get/set pair.
   */
  public final static native long new_Class_t();
  public final static native void delete_Class_t(long jarg1);
  public final static native String Class_t_name_get(long jarg1, Class_t jarg1_);
  public final static native void Class_t_name_set(long jarg1, Class_t jarg1_, String jarg2);
  public final static native int Class_t_instanceSize_get(long jarg1, Class_t jarg1_);
  public final static native void Class_t_instanceSize_set(long jarg1, Class_t jarg1_, int jarg2);
  /**
   * The destructor field is moved as a raw long with no wrapper type.
   */
  public final static native long Class_t_destructor_get(long jarg1, Class_t jarg1_);
  public final static native void Class_t_destructor_set(long jarg1, Class_t jarg1_, long jarg2);
  /**
   * Object routines take a Class_t as address plus wrapper, and an object only as its address.
   */
  public final static native long obj_create_autoreleased(long jarg1, Class_t jarg1_);
  public final static native long obj_create(long jarg1, Class_t jarg1_);
  public final static native long obj_retain(long jarg1);
  public final static native void obj_release(long jarg1);
  public final static native long obj_autorelease(long jarg1);
  public final static native long obj_getClass(long jarg1);
  public final static native boolean obj_isClass(long jarg1, long jarg2, Class_t jarg2_);
  /**
   * The class and global-context variables each have a getter returning an address and a setter
   * taking address plus wrapper.
   */
  public final static native long Class_LuaContext_get();
  public final static native void Class_LuaContext_set(long jarg1, Class_t jarg1_);
  public final static native long GlobalLuaContext_get();
  public final static native void GlobalLuaContext_set(long jarg1, LuaContext_t jarg1_);
  /**
   * Each luaCtx routine with a context takes its address as jarg1 and the LuaContext_t wrapper as
   * jarg1_, before its own arguments.
   */
  public final static native void luaCtx_init();
  public final static native void luaCtx_teardown();
  public final static native long luaCtx_createContext();
  public final static native void luaCtx_getglobal(long jarg1, LuaContext_t jarg1_, String jarg2);
  public final static native void luaCtx_pop(long jarg1, LuaContext_t jarg1_, int jarg2);
  public final static native void luaCtx_createtable(long jarg1, LuaContext_t jarg1_, int jarg2, int jarg3);
  public final static native void luaCtx_getfield(long jarg1, LuaContext_t jarg1_, int jarg2, String jarg3);
  public final static native void luaCtx_setfield(long jarg1, LuaContext_t jarg1_, int jarg2, String jarg3);
  public final static native boolean luaCtx_pcall(long jarg1, LuaContext_t jarg1_, int jarg2, int jarg3, int jarg4);
  public final static native boolean luaCtx_executeFile(long jarg1, LuaContext_t jarg1_, String jarg2);
  public final static native boolean luaCtx_executeString(long jarg1, LuaContext_t jarg1_, String jarg2);
  public final static native boolean luaCtx_addSearchPath(long jarg1, LuaContext_t jarg1_, String jarg2);
  public final static native void luaCtx_pushvalue(long jarg1, LuaContext_t jarg1_, int jarg2);
  public final static native void luaCtx_pushnil(long jarg1, LuaContext_t jarg1_);
  public final static native void luaCtx_pushnumber(long jarg1, LuaContext_t jarg1_, float jarg2);
  public final static native void luaCtx_pushinteger(long jarg1, LuaContext_t jarg1_, int jarg2);
  public final static native void luaCtx_pushstring(long jarg1, LuaContext_t jarg1_, String jarg2);
  public final static native void luaCtx_pushboolean(long jarg1, LuaContext_t jarg1_, int jarg2);
  /**
   * The pushed pointer arrives as a long address only.
   */
  public final static native void luaCtx_pushlightuserdata(long jarg1, LuaContext_t jarg1_, long jarg2);
  public final static native boolean luaCtx_pushScriptHandler(long jarg1, LuaContext_t jarg1_, int jarg2);
  public final static native void luaCtx_unregisterScriptHandler(long jarg1, LuaContext_t jarg1_, int jarg2);
  public final static native void luaCtx_concat(long jarg1, LuaContext_t jarg1_, int jarg2);
  public final static native int luaCtx_next(long jarg1, LuaContext_t jarg1_, int jarg2);
  public final static native int luaCtx_type(long jarg1, LuaContext_t jarg1_, int jarg2);
  public final static native int luaCtx_isnumber(long jarg1, LuaContext_t jarg1_, int jarg2);
  public final static native int luaCtx_isstring(long jarg1, LuaContext_t jarg1_, int jarg2);
  public final static native int luaCtx_isuserdata(long jarg1, LuaContext_t jarg1_, int jarg2);
  public final static native int luaCtx_istable(long jarg1, LuaContext_t jarg1_, int jarg2);
  public final static native int luaCtx_islightuserdata(long jarg1, LuaContext_t jarg1_, int jarg2);
  public final static native int luaCtx_isnil(long jarg1, LuaContext_t jarg1_, int jarg2);
  public final static native int luaCtx_isboolean(long jarg1, LuaContext_t jarg1_, int jarg2);
  public final static native int luaCtx_isfunction(long jarg1, LuaContext_t jarg1_, int jarg2);
  public final static native int luaCtx_isnone(long jarg1, LuaContext_t jarg1_, int jarg2);
  public final static native float luaCtx_tonumber(long jarg1, LuaContext_t jarg1_, int jarg2);
  public final static native int luaCtx_tointeger(long jarg1, LuaContext_t jarg1_, int jarg2);
  public final static native int luaCtx_toboolean(long jarg1, LuaContext_t jarg1_, int jarg2);
  /**
   * Returns a Java String straight from the native side.
   */
  public final static native String luaCtx_tostring(long jarg1, LuaContext_t jarg1_, int jarg2);
}
