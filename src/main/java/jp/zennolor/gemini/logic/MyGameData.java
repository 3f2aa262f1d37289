/*
 * Plain mutable holder for one game's data: code, scores, level, unlock flag, unlock condition
 * text and watt value, icon name, positions, preview drawable, bitmap, text fields and ranking
 * data. Every field is public with a default value, and rankData stays null until assigned.
 */
package jp.zennolor.gemini.logic;

import android.graphics.Bitmap;
import android.graphics.Point;

import jp.zennolor.gemini.R;
import jp.zennolor.gemini.io.api.GeminiAPIData;

public class MyGameData {

	public int gameCode;
	public int sistuationCode;
	public int bestScore = 0;
	public int cacheHighScore = 0;
	public String gameName = "";
	public String gameFolderName = "";
	public int level = 1;
	public String icon_name = null;
	public Point position = new Point(0, 0);
	public int preview = R.drawable.ic_launcher;
	public boolean isUnlocked = false;
	public String unlockedCondition = "Unlocked condition";
	public int unlockedWatt = 0;
	public String log = "Log";
	public Point startupPosition = new Point(0, 0);
	public Bitmap gc = null;
	public String intro = "";
	public String asobikata = "";
	public String gameSNSTitle = "";
	
	// For Ranking list
	public GeminiAPIData.RankingListData rankData;
}
