package jp.co.cyrotor.plauncher.helpers;

import android.content.Context;

import java.io.Serializable;
import java.util.HashMap;

/**
 * すべてのデータは文字列として扱います
 */
public final class Dictionary implements Serializable {
    /**
     * The fixed serialVersionUID keeps the applist.xml cache readable through Util.loadXml as long
     * as the fields stay compatible.
     */
    private static final long serialVersionUID = -7088094205454415132L;
    /**
     * マップの生成
     */
    private HashMap<String, Object> map = new HashMap<String, Object>();
    /**
     * このメソッドは、このマップのテキスト表現を返します
     * 
     * @return このマップのテキスト表現
     */
    public String toString() {
        return map.toString();
    }
    /**
     * このメソッドは、このマップで定義されたキー値のマッピングの数を返します
     * 
     * @return 値のマッピングの数
     */
    public int size() {
        // This equals map.size(); the key set is copied into an array on every call.
        return map.keySet().toArray().length;
    }
    /**
     * このメソッドは、このマップが空白のかどうかを確認します
     * 
     * @return このマップが空の場合は true そうでなければ false
     */
    public boolean isEmpty() {
        return this.size() == 0;
    }
    /**
     * このメソッドはキーのセットで配列を返します
     * 
     * @return すべてのキーあるの配列
     */
    public String[] getKeys() {
        // The key order follows HashMap iteration, so it is not insertion order. The cast assumes
        // every key is a String, which holds because all setters take String keys.
        Object[] data = map.keySet().toArray();
        String[] keys = new String[data.length];
        for (int i = 0; i < data.length; i++) {
            keys[i] = (String) data[i];
        }
        return keys;
    }
    
    /* Set Data ===================================== */

    /**
     * このメソッドはキーと値を関連付けています (オプション)
     * 
     * @param key キー
     * @param data データ
     */
    public void setData(String key, Object data) {
        map.put(key, data);
    }
    /**
     * このメソッドはキーと値を関連付けています (オプション)
     * 
     * @param context コンテキスト
     * @param id リソース ID
     * @param data データ (オプション) 
     */
    public void setData(Context context, int id, Object data) {
        // The key is the text of a string resource, so two resources with the same text share a
        // single entry.
        this.setData(context.getString(id), data);
    }
    /**
     * このメソッドはキーと値を関連付けています (オプション) 
     * 
     * @param context コンテキスト
     * @param id リソース ID
     * @param dataId データ値の ID
     */
    public void setData(Context context, int id, int dataId) {
        this.setData(context.getString(id), context.getString(dataId));
    }
    /**
     * このメソッドはキーと数値に関連付けられています
     * 
     * @param key キー
     * @param data データ
     */
    public void setDataInt(String key, int data) {
        // Numbers and booleans are stored as text; getInt and getLong parse them back.
        this.setData(key, String.valueOf(data));
    }
    /**
     * このメソッドはキーと数値に関連付けられています
     * 
     * @param context コンテキスト
     * @param id リソース ID
     * @param data データ
     */
    public void setDataInt(Context context, int id, int data) {
        this.setDataInt(context.getString(id), data);
    }
    /**
     * このメソッドはキー と長い値に関連付けられている
     *
     * @param key キー
     * @param data データ
     */
    public void setDataLong(String key, long data) {
        this.setData(key, String.valueOf(data));
    }
    /**
     * このメソッドはキーと長い値に関連付けられています
     * 
     * @param context コンテキスト
     * @param id リソース ID
     * @param data データ
     */
    public void setDataLong(Context context, int id, long data) {
        this.setDataLong(context.getString(id), data);
    }
    /**
     * このメソッドはキーとブール値に関連付けられています
     * 
     * @param key キー
     * @param data データ
     */
    public void setDataBoolean(String key, boolean data) {
        // Booleans are stored as "true" or "false"; getBoolean reads them back.
        String body = "false";
        if (data) {
            body = "true";
        }
        this.setData(key, body);
    }
    /**
     * このメソッドはキーとブール値に関連付けられています
     * 
     * @param context コンテキスト
     * @param id リソース ID
     * @param data データ
     */
    public void setDataBoolean(Context context, int id, boolean data) {
        this.setDataBoolean(context.getString(id), data);
    }
    
    /* Get Data ===================================== */

    /**
     * このメソッドは指定されたキーにマップされた値を返します
     * 
     * @param key キー
     * @return キーにマップされた値とマップが含まれていない場合は null
     */
    public Object getObject(String key) {
        return map.get(key);
    }
    /**
     * このメソッドは指定されたキーにマップされた値を返します
     * 
     * @param context コンテキスト
     * @param id リソース ID
     * @return キーにマップされた値とマップが含まれていない場合は null
     */
    public Object getObject(Context context, int id) {
        return this.getObject(context.getString(id));
    }
    /**
     * このメソッドは指定されたキーにマップされた値を返します
     * 
     * @param key キー
     * @return キーにマップされた値とマップが含まれていない場合は空文字列
     */
    public String getString(String key) {
        // A non-String value under this key throws ClassCastException. A missing key and an empty
        // value both return "".
        String string = (String) this.getObject(key);
        // データは空の場合があります
        if (StringUtil.isEmpty(string)) {
            string = "";
        }
        return string;
    }
    /**
     * このメソッドは指定されたキーにマップされた値を返します
     * 
     * @param context コンテキスト
     * @param id リソース ID
     * @return キーにマップされた値とマップが含まれていない場合は空文字列
     */
    public String getString(Context context, int id) {
        return this.getString(context.getString(id));
    }
    /**
     * このメソッドは指定されたキーにマップされた値を返します
     * 
     * @param key キー
     * @return キーにマップされた値とマップが含まれていない場合は 0
     */
    public int getInt(String key) {
        String string = this.getString(key);
        int value = 0;
        if (!StringUtil.isEmpty(string)) {
            // Non-numeric text throws NumberFormatException; that includes values stored with
            // setDataLong that do not fit in an int.
            value = Integer.parseInt(string);
        }
        return value;
    }
    /**
     * このメソッドは指定されたキーにマップされた値を返します
     * 
     * @param context コンテキスト
     * @param id リソース ID
     * @return キーにマップされた値とマップが含まれていない場合は 0
     */
    public int getInt(Context context, int id) {
        return this.getInt(context.getString(id));
    }
    /**
     * このメソッドは指定されたキーにマップされた値を返します
     * 
     * @param key キー
     * @return キーにマップされた値とマップが含まれていない場合は 0
     */
    public long getLong(String key) {
        String string = this.getString(key);
        long value = 0;
        if (!StringUtil.isEmpty(string)) {
            value = Long.parseLong(string);
        }
        return value;
    }
    /**
     * このメソッドは指定されたキーにマップされた値を返します
     * 
     * @param context コンテキスト
     * @param id リソース ID
     * @return キーにマップされた値とマップが含まれていない場合は 0
     */
    public long getLong(Context context, int id) {
        return this.getLong(context.getString(id));
    }
    /**
     * ブール値の取得
     * 
     * @param key キー
     * @return 値が "true" (大文字小文字を区別しない) の場合は true、それ以外は false
     */
    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(this.getString(key));
    }
    /**
     * ブール値の取得
     * 
     * @param context コンテキスト
     * @param id リソース ID
     * @return 値が "true" (大文字小文字を区別しない) の場合は true、それ以外は false
     */
    public boolean getBoolean(Context context, int id) {
        return this.getBoolean(context.getString(id));
    }
    /**
     * このメソッドは指定されたキーにマップされた値を返します
     * 
     * @param key キー
     * @return キーにマップされた値とマップが含まれていない場合は null
     */
    public Dictionary getDictionary(String key) {
        return (Dictionary) map.get(key);
    }
    /**
     * このメソッドは指定されたキーにマップされた値を返します
     * 
     * @param key キー
     * @return キーにマップされた値とマップが含まれていない場合は null
     */
    public Dictionary[] getDictionaryList(String key) {
        // The stored value must be an Object[], which XmlParser puts there as a Dictionary[]. A
        // single Dictionary under the key throws ClassCastException.
        Object[] data = (Object[]) map.get(key);
        Dictionary[] listData = null;
        if (data != null) {
            // A new array is returned, so resizing it does not change the map; the Dictionary
            // elements themselves are shared.
            listData = new Dictionary[data.length];
            for (int i = 0; i < data.length; i++) {
                listData[i] = (Dictionary) data[i];
            }
        }
        return listData;
    }
}
