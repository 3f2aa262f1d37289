/*
 * SQLite-backed RecordStore, shared through a single lazily created instance. service_info holds
 * one row per format/service pair, upserted from the response stream, with dates stored as Unix
 * seconds in text. last_update_time holds a single row, id 0, with the local time and the server
 * time of the last successful sync. The class also builds the client label sent with each request.
 * getItems lists the pairs to send, skipping rows marked to always fetch.
 */
package jp.co.zaltelio.sst.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

public final class ServiceInfoDatabase extends SQLiteOpenHelper implements RecordStore{

    /**
     * Created on the first getInstance call; the Context given then is the one kept.
     */
    private static ServiceInfoDatabase instance = null;

    /**
     * Builds "Android <release>_<model>_<app name>_<version>" plus "_<suffix>" when a suffix is
     * set. Underscores inside the app name and version become spaces, so underscores only separate
     * the parts. For example, version "1_2" with suffix "beta" ends in "_1 2_beta".
     */
    private static String buildUserAgent(Context context, String suffix)
    {
        if ( suffix == null)
        {
            suffix = "";
        }
        else
        {
            suffix = "_" + suffix;
        }
        String packageName = null;
        String appName = "?";
        String appVersion = "?";
        try {
            PackageManager pkgManager = context.getPackageManager();
            packageName = context.getPackageName();
            PackageInfo appinfo = pkgManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            if ( appinfo.versionName != null)
            {
                appVersion = appinfo.versionName.replaceAll("_", " ");
            }
            else
            {
                // With no versionName, the numeric versionCode stands in for the version.
                appVersion = String.valueOf(appinfo.versionCode);
            }
            ApplicationInfo applicationInfo = null;
            applicationInfo = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            appName = applicationInfo.loadLabel(pkgManager).toString().replaceAll("_", " ");
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup can fail after appVersion was already set, so it is reset here; appName
            // stays "?" unless its label was loaded.
            appVersion = "?";
        }
        final String osVersion = android.os.Build.VERSION.RELEASE;
        final String model = android.os.Build.MODEL;
        return "Android " + osVersion + "_" + model + "_" + appName + "_" + appVersion + suffix;
    }

    private Context context;
    /**
     * Null means no suffix; set through setLabelSuffix and read on each getLabel call.
     */
    private String suffix;

    private static SimpleDateFormat dateFormat;
    static
    {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
    }

    /**
     * onUpgrade does nothing; deleteDatabase(false) deletes any file whose version is not this one,
     * and that is what rebuilds the schema.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String KEY_FORMAT_ID = "format_id";
    private static final String KEY_SERVICE_ID = "service_id";
    /**
     * Private so that getInstance is the only way to create the helper.
     */
    private ServiceInfoDatabase(Context context) {
        super(context, "ServiceInfo.db",null, DATABASE_VERSION);
        suffix = null;
        this.context = context;
    }
    /**
     * UNIQUE(service_id, format_id) makes the INSERT OR REPLACE in readFrom overwrite an existing
     * pair instead of adding a second row. The id primary key on last_update_time lets save keep a
     * single row with id 0.
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL("create table last_update_time (id INTEGER PRIMARY KEY,last_update_local_time TEXT,last_update_server_time TEXT)");
        db.execSQL("create table service_info (id INTEGER PRIMARY KEY," +
                "format_id INTEGER　KEY NOT NULL," +
                "service_id INTEGER KEY NOT NULL," +
                "service_name TEXT," +
                "android_app_package TEXT," +
                "android_app_class TEXT," +
                "android_content_provider_uri TEXT," +
                "android_service_mode INTEGER," +
                "android_store_url TEXT," +
                "web_to_url TEXT," +
                "web_to_query INTEGER," +
                "start_date TEXT," +
                "end_date TEXT," +
                "create_date TEXT," +
                "modify_date TEXT," +
                "service_server_url TEXT," +
                "confirm_dialog INTEGER," +
                "embedded INTEGER," +
                "active INTEGER," +
                "always_get_info INTEGER,"+
                "valid INTEGER" +
                ", UNIQUE(" + KEY_SERVICE_ID + ", " + KEY_FORMAT_ID + "))");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The ids come from the caller's query arguments rather than the row. A flag column counts as
     * true only when it holds 1.
     */
    private static ServiceInfo parseDatabase(Cursor c, int formatId, int serviceId)
    {
        return new ServiceInfo(formatId,
                serviceId,
                c.getString(c.getColumnIndex("service_name")),
                c.getString(c.getColumnIndex("android_app_package")),
                c.getString(c.getColumnIndex("android_app_class")),
                c.getString(c.getColumnIndex("android_content_provider_uri")),
                c.getString(c.getColumnIndex("android_store_url")),
                c.getInt(c.getColumnIndex("android_service_mode")),
                c.getString(c.getColumnIndex("web_to_url")),
                c.getInt(c.getColumnIndex("web_to_query")) == 1,
                parseUnixTime(c.getString(c.getColumnIndex("start_date"))),
                parseUnixTime(c.getString(c.getColumnIndex("end_date"))),
                parseUnixTime(c.getString(c.getColumnIndex("create_date"))),
                parseUnixTime(c.getString(c.getColumnIndex("modify_date"))),
                c.getString(c.getColumnIndex("service_server_url")),
                c.getInt(c.getColumnIndex("confirm_dialog")) == 1,
                c.getInt(c.getColumnIndex("embedded")) == 1,
                c.getInt(c.getColumnIndex("active")) == 1,
                c.getInt(c.getColumnIndex("valid")) == 1,
                c.getInt(c.getColumnIndex("always_get_info")) == 1);
    }

    /**
     * Inverse of toUnixTime: null gives the epoch, and "90" gives 90000 ms. Text that is not a
     * number throws NumberFormatException.
     */
    private static Date parseUnixTime(String unixtime)
    {
        if (unixtime == null)
        {
            return new Date(0);
        }
        else
        {
            return new Date(Long.parseLong(unixtime) * 1000L);
        }
    }

    /**
     * Returns null when no row matches the pair. The cursor is closed in finally, on the early
     * return as well.
     */
    public ServiceInfo find(int formatId, int serviceId) {
        final String sql = "select * from service_info where format_id = ? AND service_id = ? ";
        SQLiteDatabase db = getReadableDatabase();
        final String[] param = {Integer.toString(formatId), Integer.toString(serviceId)};
        ServiceInfo info = null;
        Cursor c = db.rawQuery(sql, param);
        try
        {
            if (c == null)
            {
                return null;
            }
            if (c.moveToFirst()) {
                info = parseDatabase(c, formatId, serviceId);
            }
        }
        finally
        {
            if (c != null) {
                c.close();
            }
        }
        return info;
    }

    public void deleteIfOutdated() {
        deleteDatabase(false);
    }

    public void setLabelSuffix(String suffix) {
        this.suffix = suffix;
    }
    /**
     * Truncates to whole seconds: 1500 ms is stored as "1", and a null date as "0".
     */
    private static String toUnixTime(Date date)
    {
        if ( date == null)
        {
            return "0";
        }
        else
        {
            return Long.toString( date.getTime() / 1000);
        }
    }

    /**
     * Consumes one item object and upserts it as a row. A JsonParseException from the item,
     * including a bad date, is caught here, so that item is not stored and the error does not
     * reach the caller; an IOException still propagates.
     */
    public void readFrom(JsonParser jp) throws JsonParseException, IOException {
        try
        {
            ServiceInfo info = ServiceInfo.parse(jp);
            SQLiteDatabase db = getWritableDatabase();
            final String sql ="INSERT OR REPLACE INTO service_info (format_id," +
                                                                  "service_id," +
                                                                  "service_name, " +
                                                                  "android_app_package, " +
                                                                  "android_app_class, " +
                                                                  "android_content_provider_uri, " +
                                                                  "android_store_url, " +
                                                                  "android_service_mode, " +
                                                                  "web_to_url, " +
                                                                  "web_to_query, " +
                                                                  "start_date, " +
                                                                  "end_date, " +
                                                                  "create_date, " +
                                                                  "modify_date, " +
                                                                  "service_server_url, " +
                                                                  "confirm_dialog, " +
                                                                  "embedded, " +
                                                                  "valid, " +
                                                                  "active, " +
                                                                  "always_get_info ) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            // Values must follow the column list above one for one, including valid coming before
            // active.
            String param[] = {Integer.toString(info.formatId),
                              Integer.toString(info.serviceId),
                              info.serviceName,
                              info.androidAppPackage,
                              info.androidAppClass,
                              info.androidContentProviderUri,
                              info.androidStoreUrl,
                              Integer.toString(info.getServiceMode()),
                              info.webToUrl,
                              info.webToQuery ? "1" : "0",
                              toUnixTime(info.startDate),
                              toUnixTime(info.endDate),
                              toUnixTime(info.createDate),
                              toUnixTime(info.modifyDate),
                              info.serviceServerUrl,
                              info.confirmDialog ? "1" : "0",
                              info.embedded      ? "1" : "0",
                              info.valid         ? "1" : "0",
                              info.active        ? "1" : "0",
                              info.alwaysGetInfo ? "1" : "0"};
            db.execSQL(sql, param);
        }
        catch (JsonParseException e)
        {
        }
    }
    /**
     * The local time goes in as Unix seconds and is turned by datetime(?, 'unixepoch') into UTC
     * text, which getDate converts back to seconds. The server date is stored verbatim and later
     * sent as fromDate. Fixed id 0 with OR REPLACE keeps exactly one row.
     */
    public	void save(Date now, String serverDate)
    {
        SQLiteDatabase db = getWritableDatabase();
        String[] param = {Long.toString( now.getTime() / 1000),
                         serverDate};

        final String sql = "INSERT OR REPLACE INTO last_update_time (id, last_update_local_time, last_update_server_time) VALUES(0, datetime(?, 'unixepoch'), ?)";
        db.execSQL(sql, param);
    }

    /**
     * With evenIfCurrent true, an existing file is always deleted. With false, it is deleted only when
     * its version differs from DATABASE_VERSION.
     */
    public void deleteDatabase(boolean evenIfCurrent) {
        // A separate connection reads the file's user version. close() then shuts the helper's own
        // connection before the file is deleted, and the helper's next database call recreates the
        // file through onCreate.
        File dbpath = context.getDatabasePath("ServiceInfo.db");
        if ( dbpath.exists())
        {
            if ( evenIfCurrent == false) {
                SQLiteDatabase  db = context.openOrCreateDatabase("ServiceInfo.db", Context.MODE_PRIVATE, null);
                try {
                    long version = db.getVersion();
                    if ( version == DATABASE_VERSION)
                    {
                        return;
                    }
                } catch (SQLiteDoneException e) {
                } finally {
                    db.close();
                }
            }
            close();
            dbpath.delete();
        }
    }
    /**
     * Only rows whose always_get_info is not 1 are returned. For rows (1,10,1) and (1,11,0) the
     * result is [(1,11)]. With no rows or no cursor, the result is an empty list.
     */
    public ArrayList getItems()
    {
        Cursor cursor = null;
        SQLiteDatabase db = getReadableDatabase();
        try
        {
            cursor = db.rawQuery("select format_id, service_id, always_get_info from service_info", null);
            if ( cursor == null) return new ArrayList();
            if (cursor.moveToFirst())
            {
                final int count = cursor.getCount();
                int formatIdIndex = cursor.getColumnIndex("format_id");
                int serviceIdIndex = cursor.getColumnIndex("service_id");
                int alwaysGetIndex = cursor.getColumnIndex("always_get_info");

                ArrayList items = new ArrayList(count);
                for (int i = 0; i < count; ++i)
                {
                    if ( cursor.getInt(alwaysGetIndex) != 1)
                    {
                        items.add(new FormatServiceId(cursor.getInt(formatIdIndex),
                                                      cursor.getInt(serviceIdIndex)));
                    }
                    cursor.moveToNext();
                }
                return items;
            }
        }
        finally
        {
            if ( cursor != null)
            {
                cursor.close();
            }
        }
        return new ArrayList();
    }
    public final void delete(final int formatId, final int serviceId)
    {
        // The ids are ints formatted with %d, so the where clause holds only numbers.
        getWritableDatabase().delete(ServiceInfoDatabase.KEY_TABLE,
                                     String.format("%s = %d AND %s = %d", KEY_FORMAT_ID, formatId, KEY_SERVICE_ID, serviceId),
                                     null);
    }
    private static final String KEY_TABLE = "service_info";
    /**
     * Returns null until save has run once; send then falls back to the epoch date.
     */
    public String getServerDate()
    {
        final String sql = "select last_update_server_time from last_update_time where id = 0";
        String serverDate = null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try
        {
            c = db.rawQuery(sql, null);
            if (c != null && c.moveToFirst()) {
                serverDate = c.getString(0);
            } else {
                serverDate = null;
            }
        }
        finally
        {
            if (c != null) {
                c.close();
            }
        }
        return serverDate;
    }
	/**
	 * Returns null when no row exists yet, which makes startIfNeeded reload. The stored seconds
	 * are turned back into milliseconds.
	 */
	@Override
	public Date getDate() {
        final String sql = "select strftime(\"%s\",last_update_local_time) from last_update_time where id = 0";
		Date date = null;
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = null;
		try {
			c = db.rawQuery(sql, null);
			if (c == null)
				return date;
			if (c.moveToFirst() == false)
				return date;
			date = new Date(c.getLong(0) * 1000);
		} finally {
			if (c != null)
				c.close();
		}
		return date;
	}

    /**
     * Later calls return the same instance and ignore their Context.
     */
    public static ServiceInfoDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new ServiceInfoDatabase(context);
        }
        return instance;
    }

    /**
     * Built on every call, so a later setLabelSuffix suffix is included.
     */
    public String getLabel() {
        return buildUserAgent(context, suffix);
    }

}
