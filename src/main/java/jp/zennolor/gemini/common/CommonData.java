/*
 * Holds the static lookup tables the app reads for its 24 game slots, user avatar images, ranking
 * digits, tree and startup positions, and loading images. Most game tables are parallel arrays of
 * length 24 indexed by the same slot. Slots 0–7, 8–15 and 16–23 are the same eight games at levels
 * 1, 2 and 3, so slot i is game i % 8 at level i / 8 + 1. A slot's name, icons, preview, folder,
 * unlock cost and texts are all read at one index, so an entry added to or moved in one table has
 * to be made the same way in every other. No method is defined, and every value is set by static
 * initializers when the class loads.
 */
package jp.zennolor.gemini.common;

import android.graphics.Point;

import jp.zennolor.gemini.R;

/**
 * Every field is public, static and not final, so an element written anywhere changes the table
 * for all readers for the rest of the process, and reassigning a field replaces the whole table.
 */
public class CommonData {

	// ========================================= Game =========================================
	public static int[] gameCodeList = {100,300,500,600,200,800,400,700,900,1100,1300,1400,1000,1600,1200,1500,1700,1900,2100,2200,1800,2400,2000,2300};
	/**
	 * Holds the same 24 codes in the same order as the game code list just above, so looking up
	 * either by slot gives the same value. The codes run from 100 to 2400 in steps of 100 but not
	 * in slot order: slot 1 holds 300 and slot 4 holds 200, so a code cannot be turned back into a
	 * slot by dividing by 100, and finding it needs a search of the array.
	 */
	public static int[] sistuationCodeList = {100,300,500,600,200,800,400,700,900,1100,1300,1400,1000,1600,1200,1500,1700,1900,2100,2200,1800,2400,2000,2300};
	
	/**
	 * Gives the level for each slot, eight entries per level, which matches i / 8 + 1: for slot
	 * 13, 13 / 8 + 1 = 2, and entry 13 is 2.
	 */
	public static int[] levelCodeList = {1,1,1,1,1,1,1,1,2,2,2,2,2,2,2,2,3,3,3,3,3,3,3,3};
	
	// ========================================= User =========================================
	public static int[] avaList = {
		R.drawable.roundedcorner, 
		R.drawable.roundedcorner, 
		
		R.drawable.nickname_3, 
		R.drawable.nickname_4, 
		R.drawable.nickname_5, 
		R.drawable.nickname_6, 
		R.drawable.nickname_7, 
		R.drawable.nickname_8,
		R.drawable.nickname_9,
		R.drawable.nickname_10
	};
	
	// ========================================= Game Resources =========================================
	public static String[] gameResLocked = {"game_1_disable", "game_2_disable", "game_3_disable", "game_4_disable", "game_5_disable", "game_6_disable", "game_7_disable", "game_8_disable",
											"game_1_disable", "game_2_disable", "game_3_disable", "game_4_disable", "game_5_disable", "game_6_disable", "game_7_disable", "game_8_disable",
											"game_1_disable", "game_2_disable", "game_3_disable", "game_4_disable", "game_5_disable", "game_6_disable", "game_23_disable", "game_8_disable"};
	
	/**
	 * Resource names are kept as strings rather than R ids, one distinct name per slot, while the
	 * locked names above repeat per game across the three levels.
	 */
	public static String[] gameResUnlocked = {"game1", "game2", "game3", "game4", "game5", "game6", "game7", "game8",
											  "game9", "game10", "game11", "game12", "game13", "game14", "game15", "game16",
											  "game17", "game18", "game19", "game20", "game21", "game22", "game23", "game24"};
	
	/**
	 * Unlocked icons are distinct for all 24 slots, so slot 9 shows gc_10 once it is unlocked.
	 */
	public static int[] gameCollectionIcoList_unlocked = {R.drawable.gc_1, R.drawable.gc_2, R.drawable.gc_3, R.drawable.gc_4, R.drawable.gc_5, R.drawable.gc_6, R.drawable.gc_7, R.drawable.gc_8,
														  R.drawable.gc_9, R.drawable.gc_10, R.drawable.gc_11, R.drawable.gc_12, R.drawable.gc_13, R.drawable.gc_14, R.drawable.gc_15, R.drawable.gc_16,
														  R.drawable.gc_17, R.drawable.gc_18, R.drawable.gc_19, R.drawable.gc_20, R.drawable.gc_21, R.drawable.gc_22, R.drawable.gc_23, R.drawable.gc_24};
	
	/**
	 * Read at the same slot as the unlocked icons, but entries repeat every eight, so slots 1, 9
	 * and 17 all show gc_2_d while locked.
	 */
	public static int[] gameCollectionIcoList_locked = {R.drawable.gc_1_d, R.drawable.gc_2_d, R.drawable.gc_3_d, R.drawable.gc_4_d, R.drawable.gc_5_d, R.drawable.gc_6_d, R.drawable.gc_7_d, R.drawable.gc_8_d,
		  												R.drawable.gc_1_d, R.drawable.gc_2_d, R.drawable.gc_3_d, R.drawable.gc_4_d, R.drawable.gc_5_d, R.drawable.gc_6_d, R.drawable.gc_7_d, R.drawable.gc_8_d,
		  												R.drawable.gc_1_d, R.drawable.gc_2_d, R.drawable.gc_3_d, R.drawable.gc_4_d, R.drawable.gc_5_d, R.drawable.gc_6_d, R.drawable.gc_7_d, R.drawable.gc_8_d};
	
	/**
	 * Display names carry the level suffix, so each of the eight titles appears three times, with
	 * Lv.1, Lv.2 and Lv.3 in slot order.
	 */
	public static String[] gameNameList = {"ななめドラムバスケ Lv.1", "レイボー・ダンボー Lv.1", "レンチンクッキング Lv.1", "冷凍庫スケート Lv.1", "体組成計ウェーブ Lv.1", "活動量計マラソン Lv.1", "フタパカビート Lv.1", "メタボバスター Lv.1",
										   "ななめドラムバスケ Lv.2", "レイボー・ダンボー Lv.2", "レンチンクッキング Lv.2", "冷凍庫スケート Lv.2", "体組成計ウェーブ Lv.2", "活動量計マラソン Lv.2", "フタパカビート Lv.2", "メタボバスター Lv.2",
										   "ななめドラムバスケ Lv.3", "レイボー・ダンボー Lv.3", "レンチンクッキング Lv.3", "冷凍庫スケート Lv.3", "体組成計ウェーブ Lv.3", "活動量計マラソン Lv.3", "フタパカビート Lv.3", "メタボバスター Lv.3"};
	
	/**
	 * Share titles have no level suffix: slot i and slot i + 8 give identical text, so a shared
	 * post does not show which level was played.
	 */
	public static String[] snsShareTitleList = {"洗濯機ゲーム【ななめドラムバスケ】", "エアコンゲーム【レイボー・ダンボー】", "レンジゲーム【レンチンクッキング】", "冷蔵庫ゲーム【冷凍庫スケート】",
			                                    "体組成計ゲーム【体組成計ウェーブ】", "活動量計ゲーム【活動量計マラソン】", "炊飯器ゲーム【フタパカビート】", "血圧計ゲーム【メタボバスター】",
			                                    "洗濯機ゲーム【ななめドラムバスケ】", "エアコンゲーム【レイボー・ダンボー】", "レンジゲーム【レンチンクッキング】", "冷蔵庫ゲーム【冷凍庫スケート】",
			                                    "体組成計ゲーム【体組成計ウェーブ】", "活動量計ゲーム【活動量計マラソン】", "炊飯器ゲーム【フタパカビート】", "血圧計ゲーム【メタボバスター】",
			                                    "洗濯機ゲーム【ななめドラムバスケ】", "エアコンゲーム【レイボー・ダンボー】", "レンジゲーム【レンチンクッキング】", "冷蔵庫ゲーム【冷凍庫スケート】",
			                                    "体組成計ゲーム【体組成計ウェーブ】", "活動量計ゲーム【活動量計マラソン】", "炊飯器ゲーム【フタパカビート】", "血圧計ゲーム【メタボバスター】"};
	
	/**
	 * All three levels of a game use the same folder name, so slots 2, 10 and 18 all resolve to
	 * Microwave.
	 */
	public static String[] gameFolderNameList = {"NanameDrum", "ReiboDanbo", "Microwave", "ReitokoSuketo", "HealthOSurf", "Katsudoryokei", "Futapakabito", "MetaboBaster",
												  "NanameDrum", "ReiboDanbo", "Microwave", "ReitokoSuketo", "HealthOSurf", "Katsudoryokei", "Futapakabito", "MetaboBaster",
												  "NanameDrum", "ReiboDanbo", "Microwave", "ReitokoSuketo", "HealthOSurf", "Katsudoryokei", "Futapakabito", "MetaboBaster"};
	
	/**
	 * Preview names follow gamepreview_game_level, so slot 10 (game 3, level 2) holds
	 * gamepreview_3_2.
	 */
	public static int[] gamePreviewList = {R.drawable.gamepreview_1_1, R.drawable.gamepreview_2_1, R.drawable.gamepreview_3_1, R.drawable.gamepreview_4_1, R.drawable.gamepreview_5_1, R.drawable.gamepreview_6_1, R.drawable.gamepreview_7_1, R.drawable.gamepreview_8_1,
		                    R.drawable.gamepreview_1_2, R.drawable.gamepreview_2_2, R.drawable.gamepreview_3_2, R.drawable.gamepreview_4_2, R.drawable.gamepreview_5_2, R.drawable.gamepreview_6_2, R.drawable.gamepreview_7_2, R.drawable.gamepreview_8_2,
		                    R.drawable.gamepreview_1_3, R.drawable.gamepreview_2_3, R.drawable.gamepreview_3_3, R.drawable.gamepreview_4_3, R.drawable.gamepreview_5_3, R.drawable.gamepreview_6_3, R.drawable.gamepreview_7_3, R.drawable.gamepreview_8_3};
	
	// ========================================= Game Collection =========================================
	public static Point[] gamePositionList = {new Point(2304/2,3798/2), new Point(1872/2,3616/2), new Point(880/2,3874/2), new Point(3040/2,2800/2), new Point(2208/2,5728/2), new Point(1872/2,1232/2),
											  new Point(2144/2,1008/2), new Point(1872/2,4816/2), new Point(1920/2,2208/2), new Point(3872/2,3552/2), new Point(3498/2,5114/2), new Point(1000/2,2794/2), 
											  new Point(1131/2,1230/2), new Point(684/2,5141/2), new Point(3381/2,4668/2), new Point(3852/2,1171/2), new Point(3652/2,1518/2), new Point(1221/2,1947/2), 
											  new Point(3069/2,1848/2), new Point(2552/2,4697/2), new Point(3157/2,3389/2), new Point(726/2,3190/2), new Point(934/2,5533/2), new Point(3323/2,5963/2)};
	
	/**
	 * Ten rank images, where index r - 1 holds rank_number_r, so rank 1 is index 0. A rank above
	 * 10 has no entry, and indexing it throws ArrayIndexOutOfBoundsException.
	 */
	public static int[] rankingResourceList = {R.drawable.rank_number_1, R.drawable.rank_number_2, R.drawable.rank_number_3, R.drawable.rank_number_4, R.drawable.rank_number_5, R.drawable.rank_number_6, R.drawable.rank_number_7, R.drawable.rank_number_8, R.drawable.rank_number_9, R.drawable.rank_number_10};
	
	/**
	 * Each coordinate is written as a full-size value over two with int division; every value here
	 * is even, so the halving is exact, e.g. 508/2 is 254. The trailing comments number the points
	 * one-based, four to a row, so point n is at index n - 1.
	 */
	public static Point[] gameCollectionStartupPoint = {new Point(508/2,486/2), new Point(630/2,626/2), new Point(744/2,682/2), new Point(812/2,752/2),	// 1~4
								   new Point(422/2,538/2), new Point(546/2,670/2), new Point(668/2,726/2), new Point(732/2,804/2),	// 5~8
								   new Point(336/2,574/2), new Point(462/2,706/2), new Point(592/2,754/2), new Point(652/2,848/2),  // 9~12
								   new Point(226/2,626/2), new Point(344/2,738/2), new Point(506/2,802/2), new Point(584/2,892/2),  // 13~16
								   new Point(132/2,698/2), new Point(250/2,784/2), new Point(412/2,858/2), new Point(512/2,926/2),  // 17~20
								   new Point(34/2,738/2), new Point(152/2,826/2), new Point(310/2,906/2), new Point(438/2,962/2)};	// 21~24
	
	/**
	 * Holds each number from 1 to 24 exactly once, and the values are one-based, so an entry needs
	 * 1 subtracted before it indexes a 24-entry table such as the start points above. Entry 0 is
	 * 20, which is index 19.
	 */
	public static int[] gameCollectionStartupOrder = {20,21,22,19, 12,13,14,11, 4,5,6,3, 17,18,23,24, 9,10,15,16, 1,2,7,8};
	
	/**
	 * The unlock cost per slot follows the level list: 100 for the eight level-1 slots, 800 for
	 * level 2 and 2400 for level 3, so slot 16 costs 2400.
	 */
	public static int[] unlockWatt = {100,100,100,100, 100,100,100,100, 800,800,800,800, 800,800,800,800, 2400,2400,2400,2400, 2400,2400,2400,2400};
	
	/**
	 * Holds 100 points, numbered one-based by the trailing comments, so tree n is at index n - 1,
	 * and its length is unrelated to the 24 game slots. As in the other tables each coordinate is
	 * halved with int division, e.g. tree 1 is at (1620/2, 3084/2) = (810, 1542).
	 */
	public static Point[] treePosition = {new Point(1620/2,3084/2), new Point(1454/2,3142/2), new Point(1290/2,3202/2), // 1~3
										   new Point(2786/2,3628/2), new Point(2956/2,3692/2), // 4~5
										   new Point(3294/2,2224/2), new Point(3456/2,2282/2), // 6~7
										   new Point(3460/2,1922/2), new Point(3626/2,2100/2), new Point(3626/2,2346/2), // 8~10
										   new Point(3798/2,2406/2), new Point(3798/2,2170/2), // 11~12
										   new Point(3962/2,1986/2), new Point(3960/2,2230/2), // 13~14
										   new Point(4126/2,1916/2), new Point(4136/2,2174/2), // 15~16
										   new Point(2292/2,1736/2), new Point(2296/2,1860/2), // 17~18
										   new Point(2456/2,1676/2), new Point(2456/2,1802/2), // 19~20
										   new Point(2628/2,1614/2), new Point(2628/2,1746/2), // 21~22
										   new Point(954/2,2366/2), new Point(788/2,2182/2), new Point(618/2,2244/2), new Point(626/2,2484/2), // 23~26
										   new Point(450/2,2308/2), new Point(454/2,2544/2), // 27~28
										   new Point(2786/2,4600/2), // 29
										   new Point(2786/2,834/2), // 30
										   new Point(2622/2,516/2), new Point(2792/2,582/2), new Point(3124/2,586/2),	// 31~33
										   new Point(3294/2,646/2), new Point(3464/2,586/2), new Point(3634/2,526/2),	// 34~36
										   new Point(3626/2,776/2), new Point(3804/2,706/2), new Point(3966/2,642/2),	// 37~39
										   new Point(4132/2,702/2), // 40
										   new Point(1624/2,522/2), new Point(1620/2,648/2), // 41~42
										   new Point(1458/2,706/2), new Point(1290/2,642/2), new Point(1290/2,770/2), new Point(1126/2,826/2), new Point(858/2,646/2), // 43~47
										   new Point(952/2,890/2), new Point(788/2,710/2), new Point(788/2,1072/2), new Point(626/2,646/2), new Point(622/2,890/2), // 48~52
										   new Point(626/2,1134/2), new Point(454/2,1322/2), new Point(454/2,944/2), new Point(450/2,586/2),	// 53~56
										   new Point(3456/2,4232/2), new Point(3626/2,4166/2), new Point(3626/2,4424/2), new Point(3798/2,4232/2), new Point(3792/2,4600/2),	// 57~61
										   new Point(3960/2,4658/2), new Point(3960/2,4908/2), new Point(3962/2,4288/2), // 62~64
										   new Point(4126/2,4596/2), new Point(4130/2,4840/2), new Point(4132/2,5086/2),	// 65~67
										   new Point(4130/2,3988/2), new Point(4132/2,4234/2),	// 68~69
										   new Point(3962/2,5754/2), new Point(3798/2,5930/2), new Point(3634/2,6122/2),// 70~72
										   new Point(4132/2,5936/2), new Point(3966/2,6122/2),	// 73~74
										   new Point(456/2,4590/2), new Point(446/2,4728/2),	// 75~76
										   new Point(622/2,4656/2), new Point(626/2,4784/2), new Point(958/2,4656/2),// 77~79
										   new Point(784/2,4714/2),	// 80
										   new Point(1632/2,5746/2),   // 81
										   new Point(1790/2,5940/2),   // 82
										   new Point(1458/2,5928/2),   // 83
										   new Point(2628/2,5870/2), new Point(2960/2,5878/2), new Point(2456/2,5940/2),  // 84~86
										   new Point(2792/2,6062/2), new Point(2624/2,6118/2), new Point(2292/2,6122/2),	// 87~89
										   new Point(1958/2,6118/2), new Point(1624/2,6114/2),	// 90, 91
										   new Point(622/2,5750/2), new Point(784/2,5810/2), new Point(958/2,5878/2),	// 92~94
										   new Point(454/2,5814/2), new Point(450/2,6058/2),	// 95, 96
										   new Point(1126/2,5936/2),	// 97
										   new Point(954/2,6118/2),	// 98
										   new Point(784/2,6058/2), new Point(1286/2,6122/2)}; // 99, 100
	
	
	
	/**
	 * One-line descriptions per slot. The eight texts repeat unchanged for each level, so slot i
	 * and slot i + 8 share the same text.
	 */
	public static String[] gameIntroList = {"洗濯機でバスケしよう！流れる洗濯物を次々シュート！", "部屋の温度を調整して、動物たちに快適空間を！", "ピッタリ秒数を当てて、おいしい料理をクッキング！", 
											"冷凍庫の中はスケートリンク！遠くまでスイーッと進め！", "体組成計で波乗りジャンプ！どこまで遠く飛べるかな？", 
											"活動量計を猛ダッシュさせて、ライバルと競争だ！", "リズムに合わせて、炊飯器のフタでビートを刻め！", "血圧計から発射されるビームで「悪玉」をやっつけろ！",
											"洗濯機でバスケしよう！流れる洗濯物を次々シュート！", "部屋の温度を調整して、動物たちに快適空間を！", "ピッタリ秒数を当てて、おいしい料理をクッキング！", 
											"冷凍庫の中はスケートリンク！遠くまでスイーッと進め！", "体組成計で波乗りジャンプ！どこまで遠く飛べるかな？", 
											"活動量計を猛ダッシュさせて、ライバルと競争だ！", "リズムに合わせて、炊飯器のフタでビートを刻め！", "血圧計から発射されるビームで「悪玉」をやっつけろ！",
											"洗濯機でバスケしよう！流れる洗濯物を次々シュート！", "部屋の温度を調整して、動物たちに快適空間を！", "ピッタリ秒数を当てて、おいしい料理をクッキング！", 
											"冷凍庫の中はスケートリンク！遠くまでスイーッと進め！", "体組成計で波乗りジャンプ！どこまで遠く飛べるかな？", 
											"活動量計を猛ダッシュさせて、ライバルと競争だ！", "リズムに合わせて、炊飯器のフタでビートを刻め！", "血圧計から発射されるビームで「悪玉」をやっつけろ！"};
	
	/**
	 * Control instructions per slot, again eight texts repeated for each level, kept in the same
	 * game order as the name list, so slot 5 and slot 13 both give the two-finger alternating-tap
	 * text for 活動量計マラソン.
	 */
	public static String[] gameAsobiList = {"タイミングに合わせて洗濯物をタッチ。洋服以外はタッチ厳禁！", "動物の体調をチェックして、うまくリモコン操作しよう！", "表示される秒数をはかって、ジャストタイムでレンジを止めよう！",
											"スマホを上手に傾けて、障害物や霜を避けながら進もう！", "角度を決めて、スピードを選択。タッチのタイミングが勝負だよ！",
											"2本の指で、画面の左右を交互にタッチ！タイミングを合わせてね！", "楽譜にのって流れてくる米粒に合わせて、画面をタッチしよう！",
											"血圧計を上手に操作しよう。「善玉」に当てれば一気に消せるぞ！",
											"タイミングに合わせて洗濯物をタッチ。洋服以外はタッチ厳禁！", "動物の体調をチェックして、うまくリモコン操作しよう！",
											"表示される秒数をはかって、ジャストタイムでレンジを止めよう！",
											"スマホを上手に傾けて、障害物や霜を避けながら進もう！", "角度を決めて、スピードを選択。タッチのタイミングが勝負だよ！",
											"2本の指で、画面の左右を交互にタッチ！タイミングを合わせてね！", "楽譜にのって流れてくる米粒に合わせて、画面をタッチしよう！",
											"血圧計を上手に操作しよう。「善玉」に当てれば一気に消せるぞ！",
											"タイミングに合わせて洗濯物をタッチ。洋服以外はタッチ厳禁！", "動物の体調をチェックして、うまくリモコン操作しよう！",
											"表示される秒数をはかって、ジャストタイムでレンジを止めよう！",
											"スマホを上手に傾けて、障害物や霜を避けながら進もう！", "角度を決めて、スピードを選択。タッチのタイミングが勝負だよ！",
											"2本の指で、画面の左右を交互にタッチ！タイミングを合わせてね！", "楽譜にのって流れてくる米粒に合わせて、画面をタッチしよう！",
											 "血圧計を上手に操作しよう。「善玉」に当てれば一気に消せるぞ！"};
	
	// ========================================= Loading =========================================
	public static int[] loading_img = {R.drawable.ld_1,
									   R.drawable.ld_2,
	                                   R.drawable.ld_3,
		                               R.drawable.ld_4,
		                               R.drawable.ld_5,
		                               R.drawable.ld_6,
		                               R.drawable.ld_7,
		                               R.drawable.ld_8,
		                               R.drawable.ld_9,
		                               R.drawable.ld_10,
		                               R.drawable.ld_11,
		                               R.drawable.ld_12};
}
