/*
 * Resizes an array by copying it into a new array that is larger or smaller by a count, and reads
 * null as an empty array of the matching type.
 */
package jp.co.cyrotor.plauncher.helpers;

/**
 * 配列 ヘルパー (null は空の配列として扱う)
 */
public final class ArrayUtil {
    public static String[] increaseArraySize(String[] array, int size) {
        return (String[]) resize(array == null ? new String[0] : array, size);
    }
    public static Object[] increaseArraySize(Object[] array, int size) {
        return resize(array == null ? new Object[0] : array, size);
    }
    public static String[] reduceArraySize(String[] array, int size) {
        return (String[]) resize(array == null ? new String[0] : array, -size);
    }
    public static Object[] reduceArraySize(Object[] array, int size) {
        return resize(array == null ? new Object[0] : array, -size);
    }
    public static Dictionary[] increaseDictionarySize(Dictionary[] array, int size) {
        return (Dictionary[]) resize(array == null ? new Dictionary[0] : array, size);
    }
    /**
     * Arrays.copyOf keeps the runtime component type, so the String[] and Dictionary[] casts hold.
     * New slots are null, and the length stops at 0: reducing a 3-element array by 5 gives length
     * 0.
     */
    private static Object[] resize(Object[] array, int delta) {
        return java.util.Arrays.copyOf(array, Math.max(0, array.length + delta));
    }
}
