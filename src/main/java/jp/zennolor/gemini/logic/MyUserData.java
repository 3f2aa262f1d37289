/*
 * Holds the signed-in player's profile, game list, rankings and news in public mutable fields, and
 * refreshes them from server response objects. updateProfile copies a profile response, adds game
 * names to favorites, reloads cached history and the stored SNS ids, then starts a background task
 * that may derive an icon URL from an SNS id, report it to the server and fetch the avatar.
 * initGameList must run before updateGameCollection, which marks unlocked games among the first 24
 * entries of mGameList. updateRankLocally merges a new local score into the daily, total and
 * social rankings in mRankData without a server round trip.
 */
package jp.zennolor.gemini.logic;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;

import com.google.android.maps.GeoPoint;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

import jp.zennolor.gemini.common.CommonData;
import jp.zennolor.gemini.common.Utils;
import jp.zennolor.gemini.io.api.GeminiAPI;
import jp.zennolor.gemini.io.api.GeminiAPIData.CollectionData;
import jp.zennolor.gemini.io.api.GeminiAPIData.GameData;
import jp.zennolor.gemini.io.api.GeminiAPIData.GameRankingData;
import jp.zennolor.gemini.io.api.GeminiAPIData.HistoryData;
import jp.zennolor.gemini.io.api.GeminiAPIData.InformationData;
import jp.zennolor.gemini.io.api.GeminiAPIData.RankerData;
import jp.zennolor.gemini.io.api.GeminiAPIData.RankingListData;
import jp.zennolor.gemini.io.api.GeminiAPIData.UserInformationData;

public class MyUserData {
	/**
	 * Watt awarded for a win or a loss at each difficulty; these are public and not final, so any
	 * code can change them.
	 */
	public static int WIN_WATT_NORMAL = 50, LOSE_WATT_NORMAL = 10;
	public static int WIN_WATT_HARD = 100, LOSE_WATT_HARD = 10;
	public static int WIN_WATT_EXPERT = 200, LOSE_WATT_EXPERT = 10;
	
	public int userID;
	public String fullName;
	public String nickName;
	public String facebookId = "";
	public String twitterId = "";
	public String token;
	public GeoPoint geoLocation = null;
	public String geoHash;
	public int watt = 0;
	public int numOfUnlockGame;
	public int treeCount = 0;
	public int iconId;
	public String iconUrl = "";
	/**
	 * Avatar image: a bundled resource when iconId is above 2, otherwise the picture fetched from
	 * iconUrl, which ImageDownloadTask assigns from its background thread.
	 */
	public Drawable myava;	
	/**
	 * Stays null until updateProfile has loaded it from the local cache.
	 */
	public ArrayList<HistoryData> history = null;
	public ArrayList<HistoryData> favorites = null;
	public ArrayList<InformationData> infoList = new ArrayList<InformationData>();
	public ArrayList<MyGameData> mGameList;
	public RankingListData mRankData = null;	
	public String oldNewsJson = ""; 

    /**
     * Each call to updateProfile or loadMovie replaces these with a new task, because an AsyncTask
     * instance can be executed only once.
     */
    public ImageDownloadTask dlTask;
    public MovieDownloadTask mvTask;
	
	public void updateProfile(UserInformationData newData)
	{
		nickName = newData.nickname;
		watt = newData.watt;
		numOfUnlockGame = newData.unlock_game_count;
		iconId = newData.icon_id;
		iconUrl = newData.icon_url;
		treeCount = newData.tree_count;
		// The map view draws one tree per count, so the server value is clamped to 100.
		if(treeCount > 100){
			treeCount = 100;
		}
		
		favorites = newData.favorites;
		// Adds a display name to each favorite by matching game_code against
		// CommonData.gameCodeList; a code with no match keeps its current name. The response's
		// favorites list must not be null here.
		for(int i=0; i<favorites.size(); i++){
			for(int j=0; j<CommonData.gameCodeList.length; j++){
				if(favorites.get(i).game_code == CommonData.gameCodeList[j]){
					favorites.get(i).gameName = CommonData.gameNameList[j];
				}
			}							
		}		
		
		// History comes from the local cache, not from the server response.
		history = LocalCacheManager.getInstance().loadHistoryData();
		String fbId = Utils.loadParam(GeminiApp.appContext(), "facebook_id");
		String twId = Utils.loadParam(GeminiApp.appContext(), "twitter_id");
		// A missing stored id becomes "", which is what ImageDownloadTask tests for with
		// equals("").
		if(fbId != null){
			facebookId = Utils.loadParam(GeminiApp.appContext(), "facebook_id");
		}else{
			facebookId = "";
		}
		if(twId != null){
			twitterId = Utils.loadParam(GeminiApp.appContext(), "twitter_id");
		}else{
			twitterId = "";
		}
		
		// Started only after the SNS ids are set, because the task reads facebookId and twitterId
		// to build the icon URL.
		dlTask = new ImageDownloadTask();
		dlTask.execute();
		
		// Ids 1 and 2 mean an SNS picture loaded by the download task; higher ids are one-based
		// indexes into CommonData.avaList, so iconId 3 reads avaList[2].
		if(iconId > 2)
		{
			myava = GeminiApp.appContext().getResources().getDrawable(
					CommonData.avaList[iconId-1]);
		}
	}
	
	public void loadMovie(){
		mvTask = new MovieDownloadTask();
		mvTask.execute();
	}
		
	/**
	 * Downloads three movie files into the movie folder on external storage, and only while that
	 * storage is mounted.
	 */
	class MovieDownloadTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			String state = Environment.getExternalStorageState();
			
			if(Environment.MEDIA_MOUNTED.equals(state)){
				
				downloadMovie(1);
				downloadMovie(2);
				downloadMovie(3);
			}
			return null;
		}
		
		private void downloadMovie(int index){
			
			// Files are named gattai_ver1.mp4 to gattai_ver3.mp4; a file that already exists is
			// skipped, so each one is fetched at most once while it stays on disk.
			String fileLoc = Environment.getExternalStorageDirectory().getAbsolutePath() + "/gemini/movie/" + "gattai_ver" + index + ".mp4";
			String fileUrl = "http://media.example/pics/video/gizmo.mp4";
			
			if(Utils.checkFileExist(fileLoc)){
				return;
			}
			
			InputStream is = null;
			OutputStream os = null;
			try{
				URL url = new URL(fileUrl);
				is = url.openStream();
				os = new FileOutputStream(fileLoc);
				byte[] buffer = new byte[1024];
				int len = 0;
				
				// Copies in 1 KB chunks until read returns -1 at end of stream.
				while((len = is.read(buffer, 0, buffer.length))>=0){
					os.write(buffer, 0, len);
				}
				os.close();
				
			}catch(Exception ex){
				ex.printStackTrace();				
			}
			
			// The streams are closed again here so they are released even when an exception
			// skipped os.close(); closing an already closed FileOutputStream has no effect.
			if(is != null){
				try{
					is.close();
				}catch(IOException ex){
					ex.printStackTrace();
				}
			}
			if(os != null){
				try{
					os.close();
				}catch(IOException ex){
					ex.printStackTrace();
				}
			}
		}
		
	}
	
	class ImageDownloadTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			boolean isUpdateUrl = false;
			//update iconUrl
			if(iconUrl == null || "".equals(iconUrl)){
				//check url
				
				if(facebookId != null && !"".equals(facebookId)){
					iconUrl = Utils.getRedirectedUrl("https://graph.facebook.com/" + facebookId + "/picture?type=large");
					// A built-in avatar choice (3 or above) is kept; otherwise iconId records the
					// SNS source, 1 for Facebook and 2 for Twitter.
					if(iconId < 3){
						iconId = 1;
					}
					isUpdateUrl = true;
				}else if(twitterId != null && !"".equals(twitterId)){
					iconUrl = Utils.getRedirectedUrl("http://api.twitter.com/1/users/profile_image/" +
							twitterId + ".json&size=bigger");
					if(iconId < 3){
						iconId = 2;
					}
					isUpdateUrl = true;
				}
				
				// Only a newly derived URL is sent to the server, together with the user's token,
				// nickname and icon id.
				if(isUpdateUrl){
					GeminiAPI.geminiUserEdit(GeminiApp.getMyData().token,
							nickName, iconId, "", "", iconUrl);
				}
			}
			
			//fetch bitmap
			if(iconUrl != null){
				Drawable d = Utils.fetchImage(GeminiApp.getMyData().iconUrl);
				// The fetched image replaces myava only for an SNS icon id, so a built-in avatar
				// set in updateProfile stays.
				if(iconId < 3 && d != null){
					myava = d;
				}				
			}	
			
			return null;
		}		
	}
	
	public void initGameList()
	{		
		// Builds exactly 24 entries, each filled from the same index of the parallel CommonData
		// arrays, and each starting with its locked map icon.
		mGameList = new ArrayList<MyGameData>();
		for(int i=0;i<24;i++){
			MyGameData game = new MyGameData();
			game.gameCode = CommonData.gameCodeList[i];
			game.level = CommonData.levelCodeList[i];		
			game.gameName = CommonData.gameNameList[i];
			game.gameSNSTitle = CommonData.snsShareTitleList[i];
			game.unlockedWatt = CommonData.unlockWatt[i];
			game.sistuationCode = CommonData.sistuationCodeList[i];
			game.gameFolderName = CommonData.gameFolderNameList[i];
			game.icon_name = "mapRes/" + CommonData.gameResLocked[i] + ".png";
			game.preview = CommonData.gamePreviewList[i];
			game.position = CommonData.gamePositionList[i];
			game.intro = CommonData.gameIntroList[i];
			game.asobikata = CommonData.gameAsobiList[i];
			mGameList.add(game);
		}
	}

	public void updateGameCollection(CollectionData newData)
	{		
		// For each enabled game, finds its entry among the first 24, marks it unlocked, switches
		// to the unlocked icon at that index, and keeps the larger of the server best score and
		// cacheHighScore: server 300 with cache 450 gives 450. Codes not in the list are ignored.
		for(int i=0; i<newData.enable_games.size(); i++){
			GameData d = newData.enable_games.get(i);
			for(int j=0;j<24;j++){
				if(d.game_code == mGameList.get(j).gameCode){
					mGameList.get(j).isUnlocked = true;
					mGameList.get(j).icon_name = "mapRes/" + CommonData.gameResUnlocked[j] + ".png";
					mGameList.get(j).bestScore = d.best_score;
					if(mGameList.get(j).bestScore < mGameList.get(j).cacheHighScore){
						mGameList.get(j).bestScore = mGameList.get(j).cacheHighScore;
					}					
					break;
				}
			}
		}
	}
	
	public void clearGameList() {
		mGameList = null;
	}

	public void updateRankList(RankingListData d) {
		mRankData = d;
	}
	
	/**
	 * Optionally saves the score to the local cache first, then merges the ranker entry built from
	 * it into each of the three ranking lists that exist; with no mRankData nothing changes in
	 * memory.
	 */
	public void updateRankLocally(int gameCode, int score, boolean isNeedToSave) {
		if (isNeedToSave) {
			LocalCacheManager.getInstance().savePlayingRankData(gameCode, score);
		}
		
		RankerData d = new RankerData(score);
		
		//daily
		if(mRankData != null)
		{
			if(mRankData.daily_ranking != null)
			{
				 GameRankingData newGR = null;
				
				//search for existing data
				for(int i = 0; i < mRankData.daily_ranking.size(); i ++)
				{
					if(gameCode == mRankData.daily_ranking.get(i).game_code)
					{
						newGR = mRankData.daily_ranking.get(i);
						break;
					}
				}
				
				mRankData.daily_ranking = saveRank(newGR, mRankData.daily_ranking, gameCode, d);
			}
			
			if(mRankData.total_ranking != null)
			{
				GameRankingData newGR = null;
				
				//search for existing data
				for(int i = 0; i < mRankData.total_ranking.size(); i ++)
				{
					if(gameCode == mRankData.total_ranking.get(i).game_code)
					{
						newGR = mRankData.total_ranking.get(i);
						break;
					}
				}
				
				mRankData.total_ranking = saveRank(newGR, mRankData.total_ranking, gameCode, d);
			}
			
			if(mRankData.facebook_ranking != null)
			{
				GameRankingData newGR = null;
				
				//search for existing data
				for(int i = 0; i < mRankData.facebook_ranking.size(); i ++)
				{
					if(gameCode == mRankData.facebook_ranking.get(i).game_code)
					{
						newGR = mRankData.facebook_ranking.get(i);
						break;
					}
				}
				
				mRankData.facebook_ranking = saveRank(newGR, mRankData.facebook_ranking, gameCode, d);
			}
		}
	}
	
	/**
	 * Returns the list to assign back. A missing game ranking is created empty. When an entry with
	 * the same user id and score is already present, the list comes back unchanged, so repeated
	 * calls add no duplicates. Otherwise the ranker is appended unsorted, and the game's ranking
	 * replaces the list entry with the same code or is appended.
	 */
	private ArrayList<GameRankingData> saveRank(GameRankingData newGR, ArrayList<GameRankingData> rank, int gameCode, RankerData d)
	{
		if(newGR == null)
		{
			newGR = new GameRankingData();
			newGR.game_code = gameCode;
			newGR.rank_data = new ArrayList<RankerData>();
		}
		
		//with the same value, not update
		for(int i = 0; i < newGR.rank_data.size(); i ++)
		{
			if(newGR.rank_data.get(i).user_id == d.user_id &&
					newGR.rank_data.get(i).score == d.score)
			{
				return rank;
			}
		}
		
		newGR.rank_data.add(d);
		
		//update
		for(int i = 0; i < rank.size(); i ++)
		{
			if(rank.get(i).game_code == newGR.game_code)
			{
				// newGR came from this same list, so this usually replaces the entry with itself;
				// only a newly created ranking ends up appended below.
				rank.set(i, newGR);
				return rank;
			}
		}
		
		rank.add(newGR);
		return rank;
	}
	
	public void updateNews(ArrayList<InformationData> infoData) {
		infoList = infoData;
		// A null input becomes an empty list, so readers of infoList can always iterate it.
		if(infoList == null){
			infoList = new ArrayList<InformationData>();
		}
	}
}
