/*
 * Collects operation log lines in memory with zero, one or two leading tabs, then appends them to
 * a file in a gemini_test/operation_log folder on external storage. The line list, the file name
 * and the paths are all static, so every caller shares them. The buffer is cleared only after a
 * write that reported no error, so lines survive a failed attempt.
 */
package com.zennolor.smart.gemini;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

public class FelicaLog {
	static final int mTAB0 = 0; //tabなし
	public static final int mTAB1 = 1; //tab1段
	static final int mTAB2 = 2; //tab2段
	
	
	/**
	 * The path is computed once, when the class loads.
	 */
	private static final String SD_FILEPATH = Environment.getExternalStorageDirectory().getPath() +"/gemini_test/";
	private static final String SD_FILEPATH_OP_LOG = SD_FILEPATH + "operation_log/";
	
	private static ArrayList<String> mOperationLogList = new ArrayList<String>();
	
	/**
	 * Changed by setOperationLogFileName; the change applies from the next write onward.
	 */
	static String OPERATION_LOG_FILE_NAME = "operation_log.txt";

	
	private static FelicaLog instance = new FelicaLog();
	
	/**
	 * 唯一のインスタンスを返す
	 */
	public static FelicaLog getInstance(){
		return instance;
	}
	/**
	 * コンストラクタがprivate
	 * 外部でnew FelicaLog()できない
	 */
	private FelicaLog(){
	}

	private void clearOperationLog(){
    	mOperationLogList.clear();
    }
    
    /**
     * Any tab value other than 0, 1 or 2 drops the line silently; for example, tab 2 with "x"
     * stores "\tx" preceded by one more tab, giving "\t\tx".
     */
    public void setOperationLog(int tab, String log){
    	if(tab == mTAB0){
    		mOperationLogList.add(log); //引数logを配列の最後に挿入
    	}else if(tab == mTAB1){
    		mOperationLogList.add("\t"+log);
    	}else if(tab == mTAB2){
    		mOperationLogList.add("\t\t"+log);
    	}
    }
    
    public void writeOpetationLogToFile(){
    	try{
	        File outFile = new File(SD_FILEPATH_OP_LOG+getOperationLogFileName());
	        int i;
	        
	        if(checkBeforeWritefile(outFile)){
	            // The file is opened in append mode, so each write adds to the lines written
	            // earlier.
	            PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(outFile, true)));
	            for (i=0; i<mOperationLogList.size(); i++){
	                String data = mOperationLogList.get(i);
	                pw.println(data);
	            }
	            pw.close();
	            
	            // checkError() reports whether any println or the close failed; on failure all
	            // lines stay buffered, so a retry can append lines that were already written.
	            if (!pw.checkError()) {
	                clearOperationLog();
	            }
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
    	
    }
    
    private boolean checkBeforeWritefile(File file){
		// An existing path is used only if it is a writable regular file.
		if (file.exists()) {
			if (file.isFile() && file.canWrite()) {
				return true;
			}
		} else {
			try {
				// The result of mkdirs is ignored; a missing directory shows up as an IOException
				// from createNewFile.
				file.getParentFile().mkdirs();
				file.createNewFile();
				return true;
			} catch (IOException e) {
				System.out.println(e);
			}
		}
		return false;
	}
    
    public void setOperationLogFileName(String file) {
    	OPERATION_LOG_FILE_NAME = file;
    }
    
    private String getOperationLogFileName() {
    	return OPERATION_LOG_FILE_NAME;
    }
}
