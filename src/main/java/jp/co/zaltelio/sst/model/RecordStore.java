/*
 * Declares lookups and deletions of ServiceInfo entries keyed by format id and service id. It also
 * declares loading from a Jackson JsonParser, saving with a Date and a server date string, and
 * getters for those values and a label.
 */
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
	public ServiceInfo find(int formatId, int serviceId);
	public void deleteIfOutdated();
	public void setLabelSuffix(String suffix);
	public void save(Date date, String serverDate);
	public void readFrom(JsonParser parser) throws JsonParseException, IOException;
	public void deleteDatabase(boolean evenIfCurrent);
	public ArrayList getItems();
	public void delete(int formatId, int serviceId);
	public String getServerDate();
	public Date getDate();
	public String getLabel();
}
