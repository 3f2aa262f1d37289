/*
 * One service record with its launch settings and validity window, held in memory. It is filled
 * either by parse from the server's streaming JSON or by the full constructor from a database row.
 * Flags arrive as integers, where 1 means true and any other value false. Dates arrive as text in
 * UTC. isAvailable combines the active and valid flags with the date window and the shared Clock.
 */
package jp.co.zaltelio.sst.model;

import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import jp.co.zaltelio.clock.Clock;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

final public class ServiceInfo implements Serializable{
	/**
	 * Used only by parse; fields absent from the JSON keep their declared defaults, which means
	 * true for the flags and null for the dates.
	 */
	private ServiceInfo()
	{
	}
	public ServiceInfo(int formatId, int serviceId, String serviceName, String androidAppPackage, String androidAppClass, String androidContentProviderUri, 
			String androidStoreUrl, int androidServiceMode, String webToUrl, boolean webToQuery, Date startDate, Date endDate, Date createDate, Date modifyDate, 
			String serviceServerUrl, boolean confirmDialog, boolean embedded, boolean active, boolean valid, boolean alwaysGetInfo)
	{
		this.formatId = formatId;
		this.serviceId = serviceId;
		this.serviceName = serviceName;
		this.androidAppPackage = androidAppPackage;
		this.androidAppClass = androidAppClass;
		this.androidContentProviderUri = androidContentProviderUri;
		this.androidStoreUrl = androidStoreUrl;
		this.androidServiceMode = androidServiceMode;
		this.webToUrl = webToUrl;
		this.webToQuery = webToQuery;
		this.startDate = startDate;
		this.endDate = endDate;
		this.createDate = createDate;
		this.modifyDate = modifyDate;
		this.serviceServerUrl = serviceServerUrl;
		this.confirmDialog = confirmDialog;
		this.embedded = embedded;
		this.active = active;
		this.valid = valid;
		this.alwaysGetInfo = alwaysGetInfo;
	}
	
	/**
	 * A 24-hour pattern in UTC. The shared static instance is not synchronized, so parse must not
	 * run concurrently.
	 */
	private static SimpleDateFormat dateFormat;
	static
	{
		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Precondition: the current token must be the item's START_OBJECT, or a JsonParseException is
	 * thrown. On return the parser sits on the matching END_OBJECT. Field names not listed here
	 * are passed over.
	 */
	public static ServiceInfo parse(JsonParser jp) throws JsonParseException, IOException
	{
		try
		{
			ServiceInfo info = new ServiceInfo();
			if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
				throw new JsonParseException("json parse error location:" + jp.getTokenLocation(), jp.getCurrentLocation() );
			}
	
			while( jp.nextToken() != JsonToken.END_OBJECT)
			{
				String fieldName = jp.getCurrentName();
				jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
				if ( "formatId".equals(fieldName))
				{
					info.formatId = jp.getIntValue();
				}
				else if ( "serviceId".equals(fieldName))
				{
					info.serviceId = jp.getIntValue();
				}
				else if ( "serviceName".equals(fieldName))
				{
					info.serviceName = jp.getText();
				}
				else if ( "androidAppPackage".equals(fieldName))
				{
					info.androidAppPackage = jp.getText();
				}
				else if ( "androidAppClass".equals(fieldName))
				{
					info.androidAppClass = jp.getText();
				}
				else if ( "androidContentProviderUri".equals(fieldName))
				{
					info.androidContentProviderUri = jp.getText();
				}
				else if ( "androidStoreUrl".equals(fieldName))
				{
					info.androidStoreUrl = jp.getText();
				}
				else if ( "androidServiceMode".equals(fieldName))
				{
					info.androidServiceMode = jp.getIntValue();
				}
				else if ( "webToUrl".equals(fieldName))
				{
					info.webToUrl = jp.getText();
				}
				else if ( "webToQuery".equals(fieldName))
				{
					// Only the value 1 sets true; 0, 2 or any other integer gives false, and the
					// same rule holds for every flag below.
					info.webToQuery = jp.getIntValue() == 1;
				}
				else if ( "startDate".equals(fieldName))
				{
					// A date text such as "2000-01-02 03:04:05" is read as UTC. Text that does not
					// match throws ParseException, which the catch below turns into a
					// JsonParseException.
					info.startDate = dateFormat.parse(jp.getText());
				}
				else if ( "endDate".equals(fieldName))
				{
					info.endDate = dateFormat.parse(jp.getText());
				}
				else if ( "createDate".equals(fieldName))
				{
					info.createDate = dateFormat.parse(jp.getText());
				}
				else if ( "modifyDate".equals(fieldName))
				{
					info.modifyDate = dateFormat.parse(jp.getText());
				}
				else if ( "serviceServerUrl".equals(fieldName))
				{
					info.serviceServerUrl = jp.getText();
				}
				else if ( "confirmDialog".equals(fieldName))
				{
					info.confirmDialog = jp.getIntValue() == 1;
				}
				else if ( "embedded".equals(fieldName))
				{
					info.embedded = jp.getIntValue() == 1;
				}
				else if ( "active".equals(fieldName))
				{
					info.active = jp.getIntValue() == 1;
				}
				else if ( "valid".equals(fieldName))
				{
					info.valid = jp.getIntValue() == 1;
				}
				else if ( "alwaysGetInfo".equals(fieldName))
				{
					info.alwaysGetInfo = jp.getIntValue() == 1;
				}
				else
				{
				}
			}
			return info;
		}
		catch (ParseException e)
		{
			throw new JsonParseException("json parse error location:" + jp.getTokenLocation(), jp.getCurrentLocation() );
		}
	}

	public final String getServiceName()
	{
		return serviceName;
	}
	public final int getServiceMode()
	{
		return androidServiceMode;
	}
	public final String getWebToUrl()
	{
		return webToUrl;
	}
	public final boolean isWebToQuery()
	{
		return webToQuery;
	}

	/**
	 * The window is open at both ends. With start at 1000 s and end at 2000 s, a clock at exactly
	 * 1000 s or 2000 s gives false, and 1500 s gives true if active and valid.
	 */
	public final boolean isAvailable()
	{
		if ( active && valid)
		{
			long unixtime = Clock.now().getTime();
			return unixtime > startDate.getTime() && unixtime < endDate.getTime();
		}
		return false;
	}
	
	public final boolean isAlwaysGetInfo()
	{
		return alwaysGetInfo;
	}

	// SST 独自サーバーから取得
	int formatId = 0;
	int serviceId = 0;
	String serviceName; // sst名
	String androidAppPackage; // sstクエリ-Androidアプリ/ストアアプリ
	String androidAppClass; // sstクエリ-Androidアプリ
	String androidContentProviderUri; // sstクエリ-共通スキーマ
	String androidStoreUrl; // sstクエリ-マーケットURL
	private int androidServiceMode; // sstクエリ-mode
	String webToUrl; // webモードのアクセス先URL
	boolean webToQuery = true; // webモードのアクセス先URL、sst独自クエリを付加有無

	// SST 独自サーバーから取得
	Date startDate; // 有効期間開始
	Date endDate; // 有効期間終了
	Date createDate; // 作成日
	Date modifyDate; // 更新日
	String serviceServerUrl; // ServiceInfoServer URL
	boolean confirmDialog = true; // ユーザの確認ダイアログ表示有無
	boolean embedded = true; // embeddedの利用有無
	boolean active = true; // 利用の有効無効
	boolean valid = true; // 有効期間プログラム制御（利用有無に関わらず）
	boolean alwaysGetInfo = true; // 常にサービス情報を取得するか
}
