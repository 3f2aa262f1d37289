/*
 * Static, stateless methods that turn server response JSON into GeminiAPIData holders or single
 * values. Most methods read the top-level "content" object and use opt accessors, so a missing key
 * becomes 0, "" or the given default instead of an exception. When content itself is missing, most
 * return a default-filled object, 0 or "", but parseCollectionList and parseInformation return
 * null. getResult reads meta.status and getErrorMessage reads content.error.
 */
package jp.zennolor.gemini.io.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeminiJsonParser {
	/**
	 * Returns 0 both when content is missing and when rest_watt is 0 or absent, so callers cannot
	 * tell these cases apart from the value alone.
	 */
	public static int parseGameUnlock(JSONObject jsonObject){
		int ret = 0;
		JSONObject jsonContentObject = jsonObject.optJSONObject("content");
		if(jsonContentObject!=null){
			ret = jsonContentObject.optInt("rest_watt");
		}		
		return ret;
	}
	/**
	 * Reads content.play_id; 0 when content or the key is missing.
	 */
	public static int parseGameStartRegister(JSONObject jsonObject){
		int ret = 0;
		JSONObject jsonContentObject = jsonObject.optJSONObject("content");
		if(jsonContentObject!=null){
			ret = jsonContentObject.optInt("play_id");
		}		
		return ret;
	}
	public static int parseGameEndRegister(JSONObject jsonObject){
		int ret = 0;
		JSONObject jsonContentObject = jsonObject.optJSONObject("content");
		if(jsonContentObject!=null){
			ret = jsonContentObject.optInt("rest_watt");
		}		
		return ret;
	}
	
	/**
	 * A ranking list stays null when its array key is absent; an empty array gives an empty list,
	 * since parseRankingData then loops zero times.
	 */
	public static GeminiAPIData.RankingListData parseGameRankingList(JSONObject jsonObject){
		GeminiAPIData.RankingListData ret = new GeminiAPIData.RankingListData();
		JSONObject jsonContentObject = jsonObject.optJSONObject("content");
		JSONArray jsonArray = null;
		
		if(jsonContentObject!=null){
			jsonArray = jsonContentObject.optJSONArray("total_ranking");
			if((jsonArray!=null) && (jsonArray.length()>=0)){
				ret.total_ranking = parseRankingData(jsonArray);
			}
			
			jsonArray = jsonContentObject.optJSONArray("daily_ranking");
			if((jsonArray!=null) && (jsonArray.length()>=0)){
				ret.daily_ranking = parseRankingData(jsonArray);
			}
			
			jsonArray = jsonContentObject.optJSONArray("facebook_ranking");
			if((jsonArray!=null) && (jsonArray.length()>=0)){
				ret.facebook_ranking = parseRankingData(jsonArray);
			}
		}
		return ret;
	}
	
	/**
	 * Each element is read as an object and yields one GameRankingData in array order; rank_data
	 * is read from the key "ranking_data" and stays null when that key is absent.
	 */
	private static ArrayList<GeminiAPIData.GameRankingData> parseRankingData(JSONArray jsonArray){
		ArrayList<GeminiAPIData.GameRankingData> arrayList = new ArrayList<GeminiAPIData.GameRankingData>();
		JSONArray array = null;
		
		for(int i=0;i<jsonArray.length();i++){
			JSONObject jsonObject = jsonArray.optJSONObject(i);
			
			GeminiAPIData.GameRankingData item = new GeminiAPIData.GameRankingData();
			item.game_code = jsonObject.optInt("game_code");
			array = jsonObject.optJSONArray("ranking_data");
			if(array!=null){
				item.rank_data = parseRankerData(array);
			}
			
			arrayList.add(item);
		}
		
		return arrayList;
	}
	
	/**
	 * Builds one RankerData per element with the no-argument constructor; strings default to ""
	 * and numbers to 0, so a row with only a score, for example, has rank 0, user_id 0 and an
	 * empty nickname.
	 */
	private static ArrayList<GeminiAPIData.RankerData> parseRankerData(JSONArray jsonArray){
		
		ArrayList<GeminiAPIData.RankerData> arrayList = new ArrayList<GeminiAPIData.RankerData>();
		
		for(int i=0;i<jsonArray.length();i++){
			GeminiAPIData.RankerData item = new GeminiAPIData.RankerData();
			JSONObject jsonObject = jsonArray.optJSONObject(i);
			item.rank = jsonObject.optInt("rank");
			item.user_id = jsonObject.optInt("user_id");
			item.nickname = jsonObject.optString("nickname", "");
			item.icon_id = jsonObject.optInt("icon_id");
			item.icon_social_id = jsonObject.optString("icon_social_id", "");
			item.icon_url = jsonObject.optString("icon_url", "");
			item.score = jsonObject.optInt("score");

			arrayList.add(item);
		}
		
		return arrayList;
	}
	
	/**
	 * With no content, every field keeps its Java default: 0 for the ints and null for the
	 * strings, not "".
	 */
	public static GeminiAPIData.CompetitorInformation parseCompetitorInformation(JSONObject jsonObject){
		JSONObject jsonContentObject = jsonObject.optJSONObject("content");
		GeminiAPIData.CompetitorInformation ret = new GeminiAPIData.CompetitorInformation();
		if(jsonContentObject!=null){
			ret.competitor_user_id = jsonContentObject.optInt("competitor_user_id");
			ret.competitor_user_nickname = jsonContentObject.optString("competitor_user_nickname", "");
			ret.competitor_best_score = jsonContentObject.optInt("competitor_best_score");
			ret.competitor_user_icon_id = jsonContentObject.optInt("competitor_user_icon_id");
			ret.competitor_social_id = jsonContentObject.optString("competitor_social_id", "");
			ret.competitor_log = jsonContentObject.optString("competitor_log", "");
		}
		return ret;
	}
	
	/**
	 * Both counts stay 0 when content is missing.
	 */
	public static GeminiAPIData.GamePointRegisterData parseGamePointRegister(JSONObject jsonObject){
		GeminiAPIData.GamePointRegisterData ret = new GeminiAPIData.GamePointRegisterData();
		JSONObject jsonContentObject = jsonObject.optJSONObject("content");
		if(jsonContentObject != null){
			ret.rest_watt = jsonContentObject.optInt("rest_watt");
			ret.tree_count = jsonContentObject.optInt("tree_count");
		}
		
		return ret;
	}
	
	public static int parseGameOfflineRegister(JSONObject jsonObject){
		int ret = 0;
		JSONObject jsonContentObject = jsonObject.optJSONObject("content");
		if(jsonContentObject!=null){
			ret = jsonContentObject.optInt("rest_watt");
		}	
		return ret;
	}

	
	/**
	 * optString without a default gives "" for a missing token, while a missing content leaves
	 * token null.
	 */
	public static GeminiAPIData.RegisterData parseUserRegister(JSONObject jsonObject){
		GeminiAPIData.RegisterData ret = new GeminiAPIData.RegisterData();
		JSONObject jsonContentObject = jsonObject.optJSONObject("content");
		if(jsonContentObject!=null){
			ret.user_id = jsonContentObject.optInt("user_id");
			ret.token = jsonContentObject.optString("token");
		}	
		return ret;
	}
	
	/**
	 * favorites stays null when the array is absent; nickname and icon_url use optString without a
	 * default, so they are "" when missing but null when content is missing.
	 */
	public static GeminiAPIData.UserInformationData parseUserInformation(JSONObject jsonObject){
		GeminiAPIData.UserInformationData ret = new GeminiAPIData.UserInformationData();
		JSONObject jsonContentObject = jsonObject.optJSONObject("content");
		JSONArray jsonArray;
		if(jsonContentObject!=null){
			jsonArray = jsonContentObject.optJSONArray("favorites");
			if(jsonArray!=null){
				ret.favorites = parseFavorites(jsonArray);
			}
			ret.nickname = jsonContentObject.optString("nickname");
			ret.watt = jsonContentObject.optInt("watt");
			ret.unlock_game_count = jsonContentObject.optInt("unlock_game_count");
			ret.tree_count = jsonContentObject.optInt("tree_count");
			ret.icon_id = jsonContentObject.optInt("icon_id");
			ret.icon_url = jsonContentObject.optString("icon_url");
		}	
		return ret;
	}
	
	/**
	 * Each element becomes one HistoryData in array order; gameName is not read from the JSON.
	 */
	private static ArrayList<GeminiAPIData.HistoryData> parseFavorites(JSONArray jsonArray){
		ArrayList<GeminiAPIData.HistoryData> arrayList = new ArrayList<GeminiAPIData.HistoryData>();
		
		for(int i=0;i<jsonArray.length();i++){
			JSONObject jsonObject = jsonArray.optJSONObject(i);
			
			GeminiAPIData.HistoryData item = new GeminiAPIData.HistoryData();
			item.game_code = jsonObject.optInt("game_code");
			item.competitor_user_id = jsonObject.optInt("competitor_user_id");
			item.competitor_user_nickname = jsonObject.optString("competitor_user_nickname", "");
			item.competitor_user_icon_id = jsonObject.optInt("competitor_user_icon_id");
			item.competitor_social_id = jsonObject.optString("competitor_social_id", "");
			item.competitor_icon_url = jsonObject.optString("competitor_icon_url", "");
			item.is_favorited = jsonObject.optInt("is_favorited");
			arrayList.add(item);
		}
		
		return arrayList;
	}
	
	/**
	 * token falls back to "" when missing inside content, but stays null when content is missing.
	 */
	public static GeminiAPIData.UserExitsData parseUserExits(JSONObject jsonObject){
		GeminiAPIData.UserExitsData ret = new GeminiAPIData.UserExitsData();
		JSONObject jsonContentObject = jsonObject.optJSONObject("content");
		if(jsonContentObject != null){
			ret.user_id = jsonContentObject.optInt("user_id");
			ret.token = jsonContentObject.optString("token", "");
		}
		return ret;
	}
	
	/**
	 * Returns content.geohash, or "" when either content or the key is missing.
	 */
	public static String parseUserLocationRegister(JSONObject jsonObject){
		String ret = "";

		JSONObject jsonContentObject = jsonObject.optJSONObject("content");
		if(jsonContentObject != null){
			ret = jsonContentObject.optString("geohash", "");
		}
		return ret;
	}
	
	/**
	 * Returns null only when content is missing; a content without enable_games gives an object
	 * with an empty list, so callers can tell the two cases apart.
	 */
	public static GeminiAPIData.CollectionData parseCollectionList(JSONObject jsonObject){
		GeminiAPIData.CollectionData ret = null;

		JSONObject jsonContentObject = jsonObject.optJSONObject("content");
		if(jsonContentObject == null)
		{
			ret = null;
		}
		else
		{
			ret = new GeminiAPIData.CollectionData();
			ret.enable_games = new ArrayList<GeminiAPIData.GameData>();
			JSONArray jsonArray = jsonContentObject.optJSONArray("enable_games");
			for(int i=0;jsonArray!=null && i<jsonArray.length();i++){
				JSONObject jo = jsonArray.optJSONObject(i);
				GeminiAPIData.GameData tmp = new GeminiAPIData.GameData();
				tmp.game_code= jo.optInt("game_code");
				tmp.best_score= jo.optInt("best_score");
				ret.enable_games.add(tmp);
			}
		}
		return ret;
	}	
	/**
	 * Unlike the other parsers, content is read as an array here; a missing or non-array content
	 * gives null, and an empty array gives an empty list.
	 */
	public static ArrayList<GeminiAPIData.InformationData> parseInformation(JSONObject jsonObject){
		ArrayList<GeminiAPIData.InformationData> ret = null;

		JSONArray jsonArray = jsonObject.optJSONArray("content");
		if(jsonArray==null)
		{
			ret = null;
		}
		else
		{
			ret = new ArrayList<GeminiAPIData.InformationData>();
			for(int i=0;i<jsonArray.length();i++){
				JSONObject jo = jsonArray.optJSONObject(i);
				GeminiAPIData.InformationData tmp = new GeminiAPIData.InformationData();
				// The server key is "id", stored as information_id.
				tmp.information_id = jo.optInt("id");
				tmp.publish_at = jo.optString("publish_at", "");
				tmp.information = jo.optString("information", "");
				tmp.image = jo.optString("image", "");
				tmp.link_url = jo.optString("link_url", "");
				if(!(tmp.link_url.startsWith("https://") || tmp.link_url.startsWith("http://"))){
					tmp.link_url = "http://" + tmp.link_url;
				}
				tmp.link_title = jo.optString("link_title", "");
				ret.add(tmp);
			}
		}
		return ret;
	}

	/**
	 * With org.json, getJSONObject throws rather than returning null, so a missing content ends in
	 * the catch block and returns the default object with empty friends and an empty next_page.
	 */
	public static GeminiAPIData.FacebookFriendListData parseFacebookFriendInfo(JSONObject jsonObject)
	{
		GeminiAPIData.FacebookFriendListData result = new GeminiAPIData.FacebookFriendListData();
		try {
	        JSONObject content = jsonObject.getJSONObject("content");
	        if(content != null){
	        	// getString throws when next_page is missing; because it runs before the friend
	        	// list is read, such a response returns with friends still empty even if data is
	        	// present.
	        	result.next_page = content.getString("next_page");
	        	JSONArray friend_list = content.optJSONArray("data");
	        	ArrayList<GeminiAPIData.FacebookFriendData> friendsList = new ArrayList<GeminiAPIData.FacebookFriendData>();
	        	// A missing data array gives an empty list; each present element becomes one
	        	// FacebookFriendData in order.
	        	for(int i=0;friend_list!=null && i<friend_list.length();i++){
	        		JSONObject friend = friend_list.optJSONObject(i);
	        		GeminiAPIData.FacebookFriendData frd = new GeminiAPIData.FacebookFriendData();
	        		frd.id = friend.optString("id");
	        		frd.name = friend.optString("name", "");
	        		frd.registered = friend.optInt("registered");
	        		frd.picture = friend.optString("picture", "");
	        		friendsList.add(frd);
	        	}
	        	result.friends = friendsList;
	        }else{
	        	return null;
	        }
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		return result;
	}
	
	/**
	 * Only an exact, case-sensitive "OK" in meta.status gives true; any other status string, or a
	 * missing meta or status, gives false.
	 */
	public static boolean getResult(JSONObject jsonObject)
	{
		boolean ret = false;
		
		try {
			JSONObject metaObj = jsonObject.getJSONObject("meta");
			if("OK".equals(metaObj.getString("status"))){
				ret =  true;
			}else{
				ret =  false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;

	}
	
	/**
	 * Returns null when content is missing, and "" when content has no error key, since optString
	 * without a default returns an empty string.
	 */
	public static String getErrorMessage(JSONObject jsonObject){
		String ret = null;
		JSONObject contentObj = jsonObject.optJSONObject("content");
		if(contentObj != null){
			ret = contentObj.optString("error");
		}
		return ret;
	}	
}
