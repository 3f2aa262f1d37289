package jp.co.zaltelio.sst.model;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

/**
 * サービス情報の保持/操作を行うインターフェイス
 * 
 */
public interface RecordStore
{
	public ServiceInfo find(int cutId, int status);
	public void clear();
	public void setName(String name);
	public void save(Date date, String title);
	public void readFrom(JsonParser parser) throws JsonParseException, IOException;
	public void setEnabled(boolean status);
	public ArrayList getItems();
	public void update(int cutId, int status);
	public String getTitle();
	public Date getDate();
	public String getLabel();
}
