/*
 * Holds the program's on-screen text as public static fields, so other classes read strings and
 * string tables from one place by field name and index. The fields are not final, so any of them
 * can be reassigned at run time, and every later reader then sees the new value.
 */
package FenbeVan;

public class RDText {
	public static String gamePaused = "GAME PAUSED";
	public static String invalidKeys = "INVALID KEYS !";
	public static String redefineKeys = "REDEFINE KEYS";
	public static String presents = "presents";
	public static String designedAnd = "Designed and";
	public static String developedBy = "developed by";
	public static String levelPrefix = "LEVEL ";
	public static String complete = "COMPLETE";
	public static String gameOver = "GAME OVER";
	public static String highScores = "HIGH SCORES";
	public static String fenbeVan = "RED DWARF";
	public static String demo = "DEMO";
	public static String back = "back";
	public static String select = "select";
	/**
	 * Menu tables list their choices in display order and a caller picks an entry by position, so
	 * reordering an array changes which choice a given index selects.
	 */
	public static String[] mainMenu = {"PLAY","OPTIONS","HELP","QUIT"};
	public static String[] soundOptions = {"SOUND","REDEF. KEYS"};
	/**
	 * Index 0 reads OFF and index 1 reads ON, so a setting held as 0 or 1 maps straight to its
	 * label.
	 */
	public static String[] onOff = {"OFF","ON"};
	public static String[] pauseMenu = {"Continue","Abort Game"};
	public static String[] directionLabels = {"LEFT =","RIGHT =","UP =","DOWN =","FIRE ="};
	/**
	 * Pairs by position with keyHelp, as both hold seven entries: entry 4 labels the right soft
	 * key and describes PAUSE, so adding or moving an entry in one array needs the same change in
	 * the other.
	 */
	public static String[] controlLabels = {"LEFT ARROW=","RIGHT ARROW=","UP ARROW=","DOWN ARROW=","RIGHT SOFT KEY=","FIRE=","LEFT SOFT KEY="};
	public static String[] keyHelp = {"MOVE SHIP LEFT","MOVE SHIP RIGHT","MOVE SHIP UP","MOVE SHIP DOWN","PAUSE","FIRE LASERS","FIRE NITRO"};
	public static String quitGame = "QUIT GAME ?";
	public static String[] yesNo = {"YES","NO"};
	/**
	 * Index 0 is an empty entry, so the real messages begin at index 1.
	 */
	public static String[] bonusMessages = {"","SHIELD DOWN!","SHIELD POWER UP!","LASER UPGRADE!","GET READY !","GO !","ACE SHIELD!","EXTRA LIFE!","BATTLE SKUTTER!","SIDE BLASTERS!","NITRO!"};
	/**
	 * The empty entries mark blank lines between paragraphs when the lines are drawn in order.
	 */
	public static String[] storyLines = {"Starbug has drifted back","into a simulant hunting","zone. They hate humans -","and Lister just about","qualifies...","","The Dwarfers killed their","revered leader." ,"A simulant who brought","countless victories, and","who practically invented","the double-eyebrow look.","Now they want revenge"," - and they've brought","bigger weapons.","","But the sims have","forgotten that they","upgraded Starbug.","Better engines, laser","cannons, and the seat","doesn't squeak any more.","They may have engineered","their own downfall.","","Ruthless killers? Yes.","Tactical geniuses? Not","so much."};
	/**
	 * Each row is one comment split into display lines, one to four per row; row 0 and the last
	 * row, 28, hold only empty lines.
	 */
	public static String[][] scoreComments = {
			{""},
			{"The all-time best","lucky score I've","seen in the whole","of today!"},
			{"Well I can't say","I'm totally shocked!"},
			{"Well,that score's","a laugh, innit?"},
			{"You jammy goit!",""},
			{"Gordon Bennett"},
			{"You're utterly,","utterly useless!"},
			{"That's monumental","that is. It's epoch","making!"},
			{"Maybe you should","try playing pool","with planets"},
			{"You Smeeeee Heeeee!"},
			{"Just call you badass!"},
			{"This is worse than","triple-strength","catnip!"},
			{"Mr Flibble's very","cross!"},
			{"In-smegging-credible!"},
			{"My anxiety chip","is already in","overdrive!"},
			{"Duane Dibbley ?!"},
			{"Smoke me a kipper","I'll be back for","breakfast!"},
			{"Maybe we should","play The Opera","Game."},
			{"It's Lemming Sunday","you're useless.","Jump!"},
			{"Smooth - with a","capital smoo!"},
			{"Step up to red","alert - even if","it means changing","the bulb!"},
			{"Don't worry - Rimmer","hardly ever scores,","either..."},
			{"Well spin my","nipple nuts","and send me to","Alaska!"},
			{"Not bad - have some","dogs-milk tea."},
			{"Embarrassing.","Gazpacho soup","embarrassing!"},
			{"Aaa000w! That was","dangerous!"},
			{"This is the first","time I've been","seduced by pre-","determinism theory!"},
			{"You've been playing","for ages - how come","you're so utterly","useless?"},
			{"",""}
	};
}
