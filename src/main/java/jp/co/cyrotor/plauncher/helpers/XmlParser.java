/*
 * Turns an XML response into nested Dictionary objects as a SAX handler. Elements named
 * application_data, application or application_list open a level on parallel key and data stacks,
 * with application_data mapped to the returned root; any other element's collected text is stored
 * as a string under its lower-cased name in the current level. When a level closes it is attached
 * to its parent, as an array entry if the parent is a list element, otherwise as a single value.
 * For example, application_data holding application_list with two application elements yields a
 * root whose application_list holds an array of two Dictionaries under the key application.
 */
package jp.co.cyrotor.plauncher.helpers;

import android.content.Context;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML ドキュメントを解析します
 * 要素を辞書に変換し、値はすべて文字列として保存します
 */
public final class XmlParser extends DefaultHandler {
    /**
     * 辞書キー
     */
    private static final String[] DICT_KEYS = new String[] {
        "application",
    };
    /**
     * リストのキー
     */
    private static final String[] LIST_KEYS = new String[] {
        "application_list"
    };
    public XmlParser(Context context) {
        this.context = context;
        this.mainData = new Dictionary();
    }
    /**
     * XML ファイルのメイン データ
     */
    private Dictionary mainData = null;
    /**
     * キーのスタック
     */
    private String[] keyStack = null;
    /**
     * すべての辞書を含むスタックを保存します
     */
    private Object[] dataStack = null;
    /**
     * 現在の辞書
     */
    private Object currentData = null;
    /**
     * 現在の XML 要素の文字列データ
     */
    private String currentValue = "";
    /**
     * コンテキストのオブジェクト
     */
    private final Context context;
    /**
     * XML プロセスの結果のデータの取得
     * 
     * @return 辞書オブジェクト
     */
    public Dictionary getData() {
        return this.mainData;
    }

    /**
     * キー、データ スタックを保存します
     * 
     * @param key 項目キー
     * @param data データ
     */
    private void pushToStack(String key, Object data) {
        // keyStack and dataStack grow and shrink together, so index i in each describes the same
        // open element; both start null, and the first push hands that null to ArrayUtil.
        this.keyStack = ArrayUtil.increaseArraySize(this.keyStack, 1);
        this.dataStack = ArrayUtil.increaseArraySize(this.dataStack, 1);
        this.keyStack[this.keyStack.length - 1] = key;
        this.dataStack[this.dataStack.length - 1] = data;
    }
    /**
     * スタックのサイズから 1 つアイテム削除
     */
    private void decreaseStack() {
        this.keyStack = ArrayUtil.reduceArraySize(this.keyStack, 1);
        this.dataStack = ArrayUtil.reduceArraySize(this.dataStack, 1);
    }
    /**
     * スタックから最後にキーを取得
     * 
     * @return 最後のキーを保存します
     */
    private String getKeyFromStack() {
        return this.keyStack[this.keyStack.length - 1];
    }
    /**
     * スタックから最後に、データを取得
     * 
     * @return 値を保存します
     */
    private Object getDataFromStack() {
        return this.dataStack[this.dataStack.length - 1];
    }
    /**
     * 開始要素
     * 
     * @param namespaceURI 名前空間 URI
     * @param localName ローカル名
     * @param qName qName
     * @param attributes 属性
     */
    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException {
        try {
            String key = localName.toLowerCase();

            // Clearing here drops text seen before a child's start tag, so a container's
            // whitespace is not stored.
            this.currentValue = "";
            if (StringUtil.isEqual("application_data", key, false)) {
                Logger.debug(this.context, "Processing Root");
                // The root is pushed with mainData itself, so it sits at the bottom of the stacks
                // as the parent of every top-level level.
                pushToStack("application_data", this.mainData);
                this.currentData = this.mainData;
            } else if (StringUtil.contains(DICT_KEYS, key) || StringUtil.contains(LIST_KEYS, key)) {
                Logger.debug(this.context, "Push to Stack: " + key);
                // スタックを追加
                Dictionary data = new Dictionary();
                pushToStack(key, data);
                this.currentData = data;
            }
        } catch(Throwable t) {
            // Errors are logged, not thrown, so parsing carries on past a bad element.
            Logger.error(this.context, "XmlParser.startElement", t);
        }
    }
    /**
     * 最後の要素
     * 
     * @param namespaceURI 名前空間 URI
     * @param localName ローカル名
     * @param qName qName
     */
    @Override
    public void endElement(String namespaceURI, String localName, String qName) {
        try {
            String key = localName.toLowerCase();
            if (StringUtil.contains(DICT_KEYS, key) || StringUtil.contains(LIST_KEYS, key)) {
                Logger.debug(this.context, "Pop from Stack: " + key);
                // スタックから pop
                Dictionary data = (Dictionary) getDataFromStack();

                // dataKey is the element's own name and becomes the key under which the parent
                // stores it.
                String dataKey = getKeyFromStack();
                
                // スタックを削除し、最後の辞書を入手
                decreaseStack();
                // スタックから親の辞書を取得
                Dictionary parent = (Dictionary) getDataFromStack();
                // データ タイプ リストまたは辞書
                boolean isList = StringUtil.contains(LIST_KEYS, getKeyFromStack());
                // isList tests the parent's key after the pop: each application inside
                // application_list is appended to an array, starting from an empty one, so a
                // second application gives an array of length 2.
                if (isList) {
                    Dictionary[] dataList = parent.getDictionaryList(dataKey);
                    if (dataList == null) {
                        dataList = new Dictionary[0];
                    }
                    dataList = ArrayUtil.increaseDictionarySize(dataList, 1);
                    dataList[dataList.length - 1] = data;
                    // 値の設定
                    parent.setData(dataKey, dataList);
                } else{
                    // 値の設定
                    parent.setData(dataKey, data);
                }
                // Text elements that follow a closed level go into its parent again.
                this.currentData = parent;
            } else if (!StringUtil.isEmpty(this.currentValue)) {
                // Empty text is skipped, so an empty leaf element leaves no key, and a repeated
                // leaf name overwrites the earlier value.
                Logger.debug(this.context, "Set Value: " + key + "=" + this.currentValue);
                // 値の設定
                ((Dictionary) this.currentData).setData(key, this.currentValue);
            }
            this.currentValue = "";
        } catch(Throwable t) {
            Logger.error(this.context, "XmlParser.endElement", t);
        }
    }
    /**
     * 文字列データ
     * 
     * @param ch 文字
     * @param start 開始位置
     * @param length 長さ
     */
    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX may deliver one text node in several chunks, so each chunk is appended instead of
        // assigned.
        this.currentValue += new String(ch, start, length);
    }
}
