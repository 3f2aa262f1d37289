/*
 * Adapts the shared NFC wrapper for demo use, driven by the "ctrlCmd.type" preference (default
 * "encrypted"). When that preference holds any other value, preCommonProcess replaces the read
 * address list with a single 32-byte read at 0x4010, and checkReadData rejects a nonzero first
 * status byte. preCommonProcess also saves the current item number to preferences.
 * writeDataForDemo takes one of two paths. A 64-byte command goes through the inherited
 * control-data write. A 32-byte command is sent only after authentication through
 * commonReadProcess, either as a raw NfcF or IsoDep frame or as two FeliCa block writes.
 */
package jp.zennolor.gemini.activity.nfc;

import android.content.Context;
import android.content.SharedPreferences;
import android.nfc.tech.IsoDep;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.webkit.WebView;

import com.felicanetworks.mfc.Block;
import com.felicanetworks.mfc.BlockData;
import com.felicanetworks.mfc.BlockDataList;
import com.felicanetworks.mfc.FelicaException;
import com.felicanetworks.mfc.RandomData;
import com.zennolor.smart.gemini.FelicaListener;
import com.zennolor.smart.gemini.Util;
import com.zennolor.smart.gemini.nfcWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class NfcWrapperForDemo extends nfcWrapper {
    
	/**
	 * Passed as the user ID to commonReadProcess before a 32-byte demo command is sent.
	 */
	private final byte[] USER_ID_CODE_FOR_DEMO = {
	        0x00, 0x01, 0x02, 0x03, 
	        0x04, 0x05, 0x06, 0x07, 
	        0x08, 0x09, 0x0A, 0x0B, 
	        0x0C, 0x0D, 0x0E, 0x0F
	};

	public NfcWrapperForDemo(Context context, WebView webView, boolean isNfcUse){
		super(context, webView, isNfcUse);
		// Every demo wrapper turns off the inherited COMPARE_NDEF flag right after base
		// construction.
		COMPARE_NDEF = false;
	}
	
    /*
     * 共通処理実行前にデータを設定
     */
	@Override
	protected int preCommonProcess ( int sysCode, boolean onlySysCode ) throws Exception {
		
		// The base processing runs first, and its return code is passed back unchanged after the
		// demo adjustments.
		int ret = super.preCommonProcess(sysCode, onlySysCode);
		
		//preference値をアップデートする
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mAppContext);
		final SharedPreferences.Editor editor = pref.edit();
		// commit() writes the item number synchronously before the method goes on.
		editor.putString("touch_read.item_number", mNumber);
		editor.commit();
		
		// When the key is absent the default "encrypted" applies, so the read address is forced
		// only when the preference is set to something else.
		String ctrlCmdType = pref.getString("ctrlCmd.type", "encrypted");
		LOGD("preCommonProcess() : ctrlCmd.type = " + ctrlCmdType);
		if (!ctrlCmdType.equals("encrypted")) {
			LOGI("Force set read address to 0x4010 for demo.");
			// New lists replace the inherited ones, leaving exactly one read of 0x20 (32) bytes at
			// address 0x4010.
			mElectricsAddrList = new ArrayList<Integer>();
			mElectricsAddrList.add(0x4010);
			mElectricsSizeList = new ArrayList<Integer>();
			mElectricsSizeList.add(0x20);
		}
		
		return ret;
	}
	

    /*
     * Demo用にチェック項目を除外した独自実装
     */
    @Override
    protected int checkReadData(byte[] eleData) throws IOException {
    	//Status1 = 00h のときのみsuccessfully completed
        int statusFlag1 = 0xFF & eleData[0];
        LOGD("checkReadData:" + Integer.toHexString(statusFlag1));
        
        //ステータスコードチェックのため値を取得する
        int ret = 0;
		// In encrypted mode the status byte is only logged and the method always returns 0.
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mAppContext);
		String ctrlCmdType = pref.getString("ctrlCmd.type", "encrypted");
		LOGD("checkReadData() : ctrlCmd.type = " + ctrlCmdType);
        if (!ctrlCmdType.equals("encrypted")) {
        	if (statusFlag1 != 0x00) {
        		// -(0x100 - 0xa5) = -(256 - 165) = -91, the value of 0xa5 read as a signed byte.
        		ret = -(0x100 - 0xa5); // 0x5b 0xa5と定義されている
        		// The link is dropped before the error code goes back to the caller.
        		disconnect();
        	}
        }
        
        return ret;
    }

    
    /**
     * Demo用コマンドを送信し、結果を受信する
     *  <p>64Byteまたは32Byteのコマンドを書き込む</p>
     *  
     *  @param cmd デモ用コマンド配列(64Byte or 32Byte(デモ用))
     *  @return 処理結果のErrStatus。正常時は0
     */
	public int writeDataForDemo(int[] cmd){
        // Stays -1 when the command length is neither 64 nor 32, so such input is reported as a
        // failure.
        int ret = -1; //return 用
        //Demo指定コマンドが64Byteの場合、コマンド内容をAAP指定64Byteと同じと見做して処理する
        if(cmd.length == 64){
        	LOGD("command length = 64");

    		//指定コマンドを書き込む
        	byte[] sendData = new byte[64];
        	// The (byte) cast keeps only the low 8 bits of each int, so 0x1A5 becomes 0xA5.
        	for(int i = 0; i < cmd.length; i++){
        		sendData[i] = (byte) cmd[i];
        	}
        	// The command goes to writeNfcData as Base64 text through setControlData, the same
        	// control-data path used for standard commands.
        	String controlData = Base64.encodeToString(sendData, Base64.DEFAULT);
        	setControlData(controlData);
        	
        	// 書き込み処理を実行する
        	ret = writeNfcData();
            
        	LOGD("writeNfcDataForDemo() ret=" + ret);
        	
        //Demoコマンドが32Byteの場合、Demo用に規定されていると見做して処理する	
        }else if(cmd.length == 32){
        	// マイコンと暗号化通信ができるように認証を実施
            ret = commonReadProcess(USER_ID_CODE_FOR_DEMO, 0, false, false, false);

            // If authentication fails, the code is stored in mErrStat and returned, and no command
            // is sent.
            if (ret != 0) {
                // 異常の場合
            	LOGE("commonReadProcess() failed ret=" + ret);
            	
                try {
                    // A failure to disconnect is only logged, so the authentication error remains
                    // the result.
                    this.disconnect();
                } catch (IOException e) {
                    LOGD("IOException: " + e);
                }

                	// エラー情報の保持
                mErrStat = ret;
                
            } else {
                //暗号化せず送信
            	if(this.mNfcPreferred) {
                	try {
                		byte[] response = null;
                		// A header that depends on the tag type is written first, then all 32
                		// command bytes are appended.
                		ByteArrayOutputStream outStrm = new ByteArrayOutputStream();
                		
                        // If mNfcTag is neither NfcF nor IsoDep, no header is written and
                        // response stays null.
                        if(mNfcTag instanceof android.nfc.tech.NfcF){	
        		            outStrm.write(0x34);
        		            outStrm.write(8);
        		            outStrm.write(mIdm);
        		            outStrm.write(BYTES_SERVICE);
        		            outStrm.write(2);
        		            outStrm.write(0);
        		            outStrm.write(1);
        		            outStrm.write(4);
        		            outStrm.write(0);
        		            outStrm.write(2);
        		            outStrm.write(4);
        
                        } else if(mNfcTag instanceof IsoDep){
                            // 共通コマンド設定
                            // Classは 0x00、INSは 0xD6、P1は 0x40、P2は 0x10 を設定する
                            outStrm.write(0x00);
                            outStrm.write(0xD6);
                            outStrm.write(0x40);
                            outStrm.write(0x10);

                            // Lc
                            outStrm.write(cmd.length);
                        }
                        
        		    	// ByteArrayOutputStream.write(int) also keeps only the low 8 bits of each
        		    	// value.
        		    	for(int i = 0; i < cmd.length; i++){
        		    		outStrm.write(cmd[i]);
        		    	}
        		    	
        				byte[] targetWriteCommand = outStrm.toByteArray();
        		    	LOGD("writeDataForDemo() : " + Util.changeString(targetWriteCommand, true));
        	
        		    	//transceive
        		    	response = null;
        				// The tag is opened just for this one exchange and closed right after it.
        				mNfcTag.connect();
        				
                        if(mNfcTag instanceof android.nfc.tech.NfcF){
                            LOGD("Call NfcF.transceive()");
                            response = ((android.nfc.tech.NfcF)mNfcTag).transceive(targetWriteCommand);
                        } else if(mNfcTag instanceof IsoDep){
                            LOGD("Call IsoDep.transceive()");
                            response = ((IsoDep)mNfcTag).transceive(targetWriteCommand);
                        }
        				
        				mNfcTag.close();
        				
        				LOGD("writeNfcDataForDemo() ret=" + Util.changeString(response, true));
        				
        				//ステータスコードチェック
        				checkStatusCodeForNfc(response);
                	} catch (NfcException e) {
                		// Each exception handler returns its code at once, and the finally block
                		// still clears the control data.
                		ret = handleNfcException(e);
                		return ret;
                	} catch (Exception e) {
                		ret = handleException(e);
                		return ret;
                	} finally {
            			this.resetControlData();
            		}
                } else {      //Felica の処理 
                	try {
                		FelicaListener felicaListener = FelicaListener.getInstance();

        		    	BlockDataList blockDataList = new BlockDataList();
        		    	// Bytes 0–15 go to block 0x0401 and bytes 16–31 to block 0x0402, both in
        		    	// the service returned by getRandomService0009.
        		    	for(int i = 0; i < 2; i++) {
        			    	ByteArrayOutputStream outStrm = new ByteArrayOutputStream(16);
        			    	for(int j = 0; j < 16; j++){
        			    		outStrm.write(cmd[i*16 + j]);
        			    	}
        					byte[] targetWD = outStrm.toByteArray();
        			    	LOGD("writeDataForDemo() : " + Util.changeString(targetWD, true));
        		    		RandomData randomData = new RandomData(targetWD);
        		    		Block block = new Block( felicaListener.getRandomService0009(), 
        		    				i == 0 ? 0x0401 : 0x0402 );
        		    		BlockData blockData = new BlockData(block, randomData);
        		    		blockDataList.add(blockData);
        		    	}
        		    	// Both blocks are written in a single call, and the connection is then
        		    	// closed.
        		    	felicaListener.writeRandomService(blockDataList);
        		    	disconnect();
                	} catch (NfcException e) {
                		ret = handleNfcException(e);
                		return ret;
                	} catch (FelicaException e) {
                		ret = handleFelicaException(e);
                		return ret;
                	} catch (Exception e) {
                		ret = handleException(e);
                		return ret;
                	} finally {
            			this.resetControlData();
            		}
                }
            	// Reaching this line means authentication passed and no exception was thrown, so
            	// success is reported as 0.
            	ret =0;
            }
        } else {
        	LOGE("command length != 32");
        }
        
        return ret;
	}
}
