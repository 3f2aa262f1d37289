/*
 * Keeps offline data as JSON text under fixed keys through Utils.saveParam and loadParam, using
 * the application context. Arrays and objects are read, changed and written back whole. Load
 * methods either return parsed JSON or broadcast the stored string on an intent whose action
 * matches its extra key, falling back to "Data failure". Playing-rank and bump records carry a
 * date string that is compared with Utils.getDateTimeDefaultSave(), and reads clear them when the
 * date differs.
 */
package jp.zennolor.gemini.logic;

import android.content.Intent;

import java.util.ArrayList;

import jp.zennolor.gemini.R;
import jp.zennolor.gemini.common.Utils;
import jp.zennolor.gemini.io.api.GeminiAPIData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalCacheManager {

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final LocalCacheManager instance = new LocalCacheManager();
    public static final String TAG = LocalCacheManager.class.getSimpleName();

    public static LocalCacheManager getInstance(){
        return instance;
    }

    /**
     * Builds 24 entries with game codes 100, 200, … up to 2400, each taking info from the matching
     * index of the game_competitor_data string array. For example, i=5 gives game_code 600 with
     * item 5. That array must hold at least 24 items, and the result replaces any stored
     * competitor data.
     */
    public void initDefaultData(){
		
		 JSONArray competitorAllLog = new JSONArray();
		 
		 for(int i=0; i<24;i++)
		 {
			 JSONObject log = new JSONObject();
			 try {
				log.put("game_code", (i+1)*100);
				String info = GeminiApp.appContext().getResources().getStringArray(R.array.game_competitor_data)[i];
				
				if (info != null) {
					log.put("info", info);
				}
				
				competitorAllLog.put(log);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		 }
		 
		 Utils.saveParam(GeminiApp.appContext(), competitorAllLog.toString(),"offline_competitor_data");
    }

    public void saveUserData(String jsonData){
        Utils.saveParam(GeminiApp.appContext(), jsonData, "offline_user_data");
    }

    public void saveGameCollectionData(String jsonData){
        Utils.saveParam(GeminiApp.appContext(), jsonData, "offline_gamecollection_data");
    }
    
    /**
     * Stores the competitor info for the given game code in the cached
     * competitor list, if that list exists.
     * 
     * @param info
     * @param gameCode
     */
    public void saveGameCompetitorData(String info, int gameCode){
    	// Only existing entries are updated. If nothing is cached or no entry has this game code,
    	// nothing is saved. On the first match the whole array is rewritten and the loop stops.
    	JSONArray array = loadGameCompetitorData();
    	
    	if(array!=null) {
	    	 for(int i=0; i<array.length();i++){
	    		 try {
	 				JSONObject data = array.getJSONObject(i);
	 				if(data.optInt("game_code") == gameCode){
	 					data.put("info", info);
	 					Utils.saveParam(GeminiApp.appContext(), array.toString(),"offline_competitor_data");
	 					break;
	 				}
	 			 } catch (JSONException e) {
	 				e.printStackTrace();
	 			 }
	    	 }
    	}
    }
    
    public void savePlayData(int watt, int code, int score, String log){

        // A null result, meaning nothing stored or unparseable text, starts a fresh object with
        // total_watt 0 and an empty play_data list.
        JSONObject saveData = loadPlayData();
        if (saveData == null) {
            saveData = new JSONObject();
            try {
                saveData.put("total_watt", 0);
                saveData.put("play_data", new JSONArray());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            // For example, a stored total_watt of 30 plus a watt of 5 saves 35. Each call appends
            // one entry, so entries accumulate until clearOfflineGameData removes them.
            saveData.put("total_watt", saveData.getInt("total_watt") + watt);

            JSONArray array = saveData.getJSONArray("play_data");
            JSONObject o = new JSONObject();
            o.put("game_code", code);
            o.put("score", score);
            o.put("log", log);

            array.put(o);

            saveData.put("play_data", array);
            Utils.saveParam(GeminiApp.appContext(), saveData.toString(), "offline_playlog_data");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    public void saveRankingData(String game_code, String id, String nick_name, String iconid, String social_id,String icon_url){
    	// Returns early when an entry already has the same game code and competitor id. The
    	// comparison is on strings built from the parsed ints, so an id of "07" does not match a
    	// stored 7. loadHistoryData requires getMyData() to be non-null.
    	ArrayList<GeminiAPIData.HistoryData> mList = loadHistoryData();
    	for(int i=0; i<mList.size(); i++)
    	{
    		if( game_code.equals(String.valueOf(mList.get(i).game_code)) && id.equals(String.valueOf(mList.get(i).competitor_user_id)) )
    			return;
    	}
    	// Unlike saveHistoryData, this appends the new entry at the end of the list.
    	JSONArray hList = loadAllHistory();
		
		JSONObject historyData = null;
		try {
			historyData = new JSONObject();
			historyData.put("competitor_social_id", social_id);
			historyData.put("game_code", game_code);
			historyData.put("competitor_user_id", id);
			historyData.put("competitor_user_nickname", nick_name);
			historyData.put("competitor_user_icon_id", iconid);
			historyData.put("competitor_icon_url", icon_url);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if(historyData!=null)
		{
			hList.put(historyData);
			Utils.saveParam(GeminiApp.appContext(), hList.toString(), "offline_history");
		}
    }
    
    /**
     * Uses the same duplicate check as saveRankingData, but the new entry becomes the first
     * element, followed by the old entries in their order.
     */
    public void saveHistoryData(String game_code, String id, String nick_name, String iconid, String social_id,String icon_url){
    			
    	ArrayList<GeminiAPIData.HistoryData> mList = loadHistoryData();
    	int i;

    	for(i=0; i<mList.size(); i++)
    	{
    		if( game_code.equals(String.valueOf(mList.get(i).game_code)) && id.equals(String.valueOf(mList.get(i).competitor_user_id)) )
    			return;
    	}
		JSONArray hList = loadAllHistory();
		
		JSONObject historyData = null;
		try {
			historyData = new JSONObject();
			historyData.put("competitor_social_id", social_id);
			historyData.put("game_code", game_code);
			historyData.put("competitor_user_id", id);
			historyData.put("competitor_user_nickname", nick_name);
			historyData.put("competitor_user_icon_id", iconid);
			historyData.put("competitor_icon_url", icon_url);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if ( historyData != null ) {
			try {
				// newest entry goes first
				JSONArray newHList = new JSONArray();
				// JSONArray has no insert, so a new array is built with the new entry at index 0
				// and the existing entries copied after it.
				newHList.put(historyData);
				
				for(i=0; i<hList.length(); i++)
				{
					newHList.put(hList.get(i));
				}
				Utils.saveParam(GeminiApp.appContext(), newHList.toString(), "offline_history");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
    }
    
    /**
     * Returns an empty array when nothing is stored, but null when the stored text fails to parse.
     */
    public JSONArray loadAllHistory(){
    	String temp = Utils.loadParam(GeminiApp.appContext(), "offline_history");
    	JSONArray hList = null;
		if(temp!=null)
		{
			try {
				hList = new JSONArray(temp);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		else
		{
			hList = new JSONArray();
		}
    	return hList;
    }
    
    /**
     * An entry missing any field throws JSONException and is skipped by the catch. getMyData()
     * must be non-null, since its game list and favorites are read for each entry.
     */
    public ArrayList<GeminiAPIData.HistoryData> loadHistoryData(){
    	ArrayList<GeminiAPIData.HistoryData> returnList = new ArrayList<GeminiAPIData.HistoryData>();
    	JSONArray hList = loadAllHistory();
    	for(int i=0; i<hList.length(); i++)
		{
			try {
				JSONObject entry = hList.getJSONObject(i);
				GeminiAPIData.HistoryData data = new GeminiAPIData.HistoryData();
	        	data.game_code = Integer.parseInt(entry.getString("game_code"));
	        	data.competitor_social_id = entry.getString("competitor_social_id");
				data.competitor_user_id = Integer.parseInt(entry.getString("competitor_user_id"));
				data.competitor_user_icon_id = Integer.parseInt(entry.getString("competitor_user_icon_id"));
				data.competitor_icon_url = entry.getString("competitor_icon_url");
				data.competitor_user_nickname = entry.getString("competitor_user_nickname");
				
				// Scans the whole game list, so a later match overwrites an earlier one. With no
				// match, gameName keeps its default.
				for(int j=0; j< GeminiApp.getMyData().mGameList.size(); j++)
				{
					if(data.game_code == GeminiApp.getMyData().mGameList.get(j).gameCode)
						data.gameName = GeminiApp.getMyData().mGameList.get(j).gameName;
				}
				
				// Check if is_favorite
				if(GeminiApp.getMyData().favorites!=null)
				{
					// is_favorited is set to 1 when the competitor id appears among the favorites;
					// otherwise it keeps its default.
					for(int j=0; j<GeminiApp.getMyData().favorites.size(); j++)
					{
						GeminiAPIData.HistoryData hData = GeminiApp.getMyData().favorites.get(j);
						if(data.competitor_user_id==hData.competitor_user_id)
						{
				        	data.is_favorited = 1;
						}
					}
				}
				
				returnList.add(data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
    	return returnList;
    }
    
    public void clearHistory(){
    	Utils.clearParam(GeminiApp.appContext(), "offline_history");
    }

    public void clearOfflineGameData(){
        Utils.clearParam(GeminiApp.appContext(), "offline_playlog_data");
    }

    /**
     * Returns null both when nothing is stored and when the stored text fails to parse.
     */
    public JSONObject loadPlayData(){
        String value = Utils.loadParam(GeminiApp.appContext(), "offline_playlog_data");
        if (value == null)
            return null;
        else {
            JSONObject json = null;
            try {
                json = new JSONObject(value);
            } catch (JSONException e) {
            	e.printStackTrace();
            }
            return json;
        }
    }

    /**
     * Load the cached competitor list.
     * 
     * @return JSONArray object, or null if nothing is cached or it cannot be parsed
     */
    public JSONArray loadGameCompetitorData(){
		 
		 JSONArray competitorAllLog = null;
		 String value = Utils.loadParam(GeminiApp.appContext(), "offline_competitor_data");
		 
		 if (value != null) {
			try {
				competitorAllLog = new JSONArray(value);
				if (competitorAllLog != null) {
					return competitorAllLog;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return null;
    }
    
    /**
     * Broadcasts the info of the first entry with this game code. An entry without "info" throws,
     * the catch continues the loop, and if nothing matches or nothing is cached, "Data failure" is
     * sent.
     */
    public void loadGameCompetitorData(int gameCode){
    	JSONArray array = loadGameCompetitorData();
    	Intent intent = new Intent("game_competitor");
    	
    	if(array!=null) {
	    	 for(int i=0; i<array.length();i++){
	    		 try {
	 				JSONObject data = array.getJSONObject(i);
	 				if(data.optInt("game_code") == gameCode){
	 					String info = data.getString("info");
	 					intent.putExtra("game_competitor", info);
	 					GeminiApp.appContext().sendBroadcast(intent);
	 					return;
	 				}
	 			 } catch (JSONException e) {
	 				e.printStackTrace();
	 			 }
	    	 }
    	}
    	
    	intent.putExtra("game_competitor", "Data failure");
    	GeminiApp.appContext().sendBroadcast(intent);
    }

    /**
     * The stored string is broadcast as-is, without parsing.
     */
    public void loadUserData(){
        Intent intent = new Intent("user_information");

        String value = Utils.loadParam(GeminiApp.appContext(), "offline_user_data");
        if (value != null) {
            intent.putExtra("user_information", value);
        } else {
            intent.putExtra("user_information", "Data failure");
        }
        GeminiApp.appContext().sendBroadcast(intent);
    }

    public void loadGameCollectionData(){
        Intent intent = new Intent("game_collection");

        String value = Utils.loadParam(GeminiApp.appContext(), "offline_gamecollection_data");
        if (value != null) {
            intent.putExtra("game_collection", value);
        } else {
            intent.putExtra("game_collection", "Data failure");
        }
        GeminiApp.appContext().sendBroadcast(intent);
    }
    
    public void savePlayingRankData(int gameCode, int score){
    	String data = Utils.loadParam(GeminiApp.appContext(), "playing_rank_data");
    	JSONObject rankData = null;
    	
    	try {
    		// Data from another day is dropped, as loadPlayingRankData does
    		if (data == null || !Utils.getDateTimeDefaultSave().equals(new JSONObject(data).optString("date"))) {
        		rankData = new JSONObject();
            	rankData.put("date", Utils.getDateTimeDefaultSave());
        	} else {
        		rankData = new JSONObject(data);
        	}

        	JSONArray list = rankData.optJSONArray("data");
        	if(list==null) {
        		list = new JSONArray();
        	}
        	
        	JSONObject entry = new JSONObject();
        	entry.put("game_code", gameCode);
        	entry.put("score", score);
        	list.put(entry);
        	
        	rankData.put("data", list);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// If the stored text cannot be parsed, rankData stays null and this call throws.
		Utils.saveParam(GeminiApp.appContext(), rankData.toString(), "playing_rank_data");
    }
    
    /**
     * Returns the "data" array only when the stored date is today. Older data is cleared, and null
     * is also returned when nothing is stored or parsing fails.
     */
    public JSONArray loadPlayingRankData(){
    	JSONArray list = null;
		String data = Utils.loadParam(GeminiApp.appContext(), "playing_rank_data");
		
		if(data!=null)
		{
			try {
				JSONObject rankData = new JSONObject(data);
				String date = rankData.getString("date");

				// Data from another day is discarded
				if (!date.equals(Utils.getDateTimeDefaultSave())) {
        			Utils.clearParam(GeminiApp.appContext(), "playing_rank_data");
        		} else {
        			list = rankData.optJSONArray("data");
        		}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
    	return list;
    }
    
    public void saveOfflineRankData(String data){
    	String checkData = Utils.loadParam(GeminiApp.appContext(), "offline_rank_data");
    	// Writes only when the new text differs from the stored text. data must be non-null, since
    	// equals is called on it.
    	if(!data.equals(checkData)) {
    		Utils.saveParam(GeminiApp.appContext(), data, "offline_rank_data");
    	}
    }
    
    public void loadOfflineRankData(){
    	Intent intent = new Intent("game_rank");

    	String value = Utils.loadParam(GeminiApp.appContext(), "offline_rank_data");
    	if (value != null) {
    		intent.putExtra("game_rank", value);
    	} else {
    		intent.putExtra("game_rank", "Data failure");
    	}
    	GeminiApp.appContext().sendBroadcast(intent);
    }
    
    /**
     * With nothing stored, this starts a list under today's date; otherwise it appends to the
     * stored list and keeps its date. Duplicate ids are allowed. checkBumpData clears a stale
     * record, so calling it first makes this start a fresh list for the day.
     */
    public static void saveBumpData(int couterpartId){
    	String data = Utils.loadParam(GeminiApp.appContext(), "bump_data");
    	JSONObject d = null;
    	
    	try {
    		if (data == null) {
        		d = new JSONObject();
            	d.put("date", Utils.getDateTimeDefaultSave());
            	d.put("couterpart_list", new JSONArray());
        	} else {
        		d = new JSONObject(data);
        	}			
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	try {
			JSONArray counterPartList = d.getJSONArray("couterpart_list");
	        counterPartList.put(couterpartId);
	        d.put("couterpart_list", counterPartList);
	        
			Utils.saveParam(GeminiApp.appContext(), d.toString(), "bump_data");
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    }
    
    /**
     * Returns false if the counterpart was already bumped today, true otherwise.
     */
    public static boolean checkBumpData(int couterpartId){
		// Defaults to true, so no stored data, unparseable data or a stale date all count as not
		// bumped, and a stale record is also cleared. For example, with today's list [12, 40], id
		// 40 returns false and id 7 returns true.
		boolean notBumpedToday = true;
		String data = Utils.loadParam(GeminiApp.appContext(), "bump_data");

		if(data != null) {
			try {
	        	JSONObject d = new JSONObject(data);
	        	String date = d.getString("date");
        		if(date.equals(Utils.getDateTimeDefaultSave())) {
            		JSONArray counterpartList = d.getJSONArray("couterpart_list");
            		for (int i = 0; i < counterpartList.length(); i++) {
            			int bumpedId = counterpartList.getInt(i);
            			if (bumpedId == couterpartId) {
            				notBumpedToday = false;
            				break;
            			}
            		}
            	} else {
            		Utils.clearParam(GeminiApp.appContext(), "bump_data");
            	}
 
	    	} catch (JSONException e) {
	    		e.printStackTrace();
	    	}
		}
		return notBumpedToday;
    }
    
}
