/*
 * Plain public-field holders for data exchanged with a server as JSON; GeminiJsonParser creates
 * and fills most of them from responses, and the fields carry no checks beyond what that parser
 * does. PostGamePlayList and PostGamePlayData go the other way: each play becomes a JSON object
 * and the list becomes one JSON array string. RankerData can also be built for the local player
 * from GeminiApp.getMyData().
 */
package jp.zennolor.gemini.io.api;

import java.util.ArrayList;

import jp.zennolor.gemini.logic.GeminiApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public interface GeminiAPIData {
	public static final int GAME_CODE_X = 100;
	public static final int GAME_CODE_Y = 200;
    public static final int GAME_CODE_Z = 300;

	/**
	 * Classes declared inside an interface are implicitly public and static, so code such as
	 * GeminiJsonParser can create them with new GeminiAPIData.UserExitsData() without an outer
	 * instance.
	 */
	public class UserExitsData{
		public int user_id;
		public String token;
		
	}
	
	public class RegisterData{
		public int user_id;
		public String token;
	}
	
	public class UserInformationData{
		public ArrayList<HistoryData> favorites;
		public String nickname;
		public int watt;
		public int unlock_game_count;
		public int tree_count;
		public int icon_id;
		public String icon_url;
	}
	
	public class HistoryData{
		public int game_code;
        /**
         * parseFavorites never assigns gameName, so it stays "" unless other code sets it.
         */
        public String gameName = "";
        public int competitor_user_id;
		public String competitor_user_nickname;
		public int competitor_user_icon_id;
		public String competitor_social_id;
		public String competitor_icon_url = "";
		/**
		 * Filled with optInt, so a missing is_favorited key leaves 0.
		 */
		public int is_favorited = 0;
	}
	
	public class GamePointRegisterData{
		public int rest_watt;
		public int tree_count;
	}
	
	public class CompetitorInformation{
		public int competitor_user_id;
		public String competitor_user_nickname;
		public int competitor_best_score;
		public int competitor_user_icon_id;
		public String competitor_social_id;
		public String competitor_log;
	}
	
	public class RankingListData{
		public ArrayList<GameRankingData> total_ranking;
		public ArrayList<GameRankingData> daily_ranking;
		public ArrayList<GameRankingData> facebook_ranking;
	}
	
	public class GameRankingData{
		public int game_code;
		public ArrayList<RankerData> rank_data;
	}
	
	public class RankerData{
		public int rank;
		public int user_id;
		public String nickname;
		public int icon_id;
		public String icon_social_id;
		public int score;
		public String icon_url;
		
		/**
		 * Used by parseRankerData, which then assigns every field one by one.
		 */
		public RankerData(){}
		
		public RankerData (int _rank, int _userid, String _nickname, int _icon_id, String _icon_socialid, int _score, String _icon_url)
		{
			rank = _rank;
			user_id = _userid;
			nickname = _nickname;
			icon_id = _icon_id;
			icon_social_id = _icon_socialid;
			score = _score;
			icon_url = _icon_url;
		}
		
		/**
		 * Builds an entry for the local player with rank 0 and an empty social id; the user id,
		 * nickname, icon id and icon url come from four separate GeminiApp.getMyData() calls.
		 */
		public RankerData (int _score){
			this(0, GeminiApp.getMyData().userID, GeminiApp.getMyData().nickName, GeminiApp.getMyData().iconId, "", _score, GeminiApp.getMyData().iconUrl);
		}
		
	}
	
	public class CollectionData{
		public ArrayList<GeminiAPIData.GameData> enable_games;
	} 
	
	public class GameData{
		public int game_code;
		public int best_score;
	} 
	
	public class InformationData{
		public int information_id;
		public String publish_at;
		public String information;
		public String image;
		public String link_url;
		public String link_title;
	}
	
	class FacebookFriendListData{
		/**
		 * A new instance has an empty list and an empty next_page; parseFacebookFriendInfo
		 * replaces the list only after next_page has been read.
		 */
		public ArrayList<FacebookFriendData> friends=new ArrayList<FacebookFriendData>();
		public String next_page = "";
	}
	
	class FacebookFriendData{
		public String id;
		public String name;
		public int registered; 
		public String picture;
	}
	
	class PostGamePlayList{
		ArrayList<PostGamePlayData> play_list;
		
		/**
		 * Serializes each entry through toJSON in list order; a null play_list gives "[]".
		 */
		public String getStringFromJson(){
			JSONArray jsonArray = new JSONArray();

			if(play_list != null){
				for(int i = 0;i < play_list.size();i++){
					jsonArray.put(play_list.get(i).toJSON());
				}
			}
			return jsonArray.toString();
		}
	}
	
	class PostGamePlayData{
		int game_code;
		int score;
		String log;
		
		/**
		 * If put throws, the stack trace is printed and the partly filled object is still
		 * returned; with org.json, a null log removes the key, so the object then has no "log"
		 * entry.
		 */
		public JSONObject toJSON(){
			JSONObject ret = new JSONObject();
			try {
				ret.put("game_code", game_code);
				ret.put("score", score);
				ret.put("log", log);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return ret;
		}
	}
}
