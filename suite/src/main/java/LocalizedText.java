/**
 * Maps integer string ids to display text in one of five languages, using parallel static arrays
 * that share the same indexing. The id fields give each text a fixed slot, the language field
 * picks which array getString reads, and initStrings fills every array by assigning each id in
 * turn. Filling is deferred: the first getString call runs initStrings and then sets the
 * initialized flag, so callers need no setup step before their first lookup. Changing language
 * between calls takes effect on the next lookup, since getString reads the field on every call and
 * keeps no cached table.
 */
public final class LocalizedText
{
  /**
   * Selects which table getString reads, and starts at 0, which is langEnglish. Any value other
   * than the five codes below makes getString return an empty string for every id.
   */
  public static int language = 0;                  //Current language

  /**
   * Set by getString after the first initStrings run, so the tables are filled on the first lookup
   * rather than when the class loads. initStrings does not set this flag itself. Calling
   * initStrings directly therefore leaves the next getString to run it again, and that second run
   * only writes the same values back.
   */
  public static boolean initialized = false;

  /**
   * Language codes compared against language in getString, each with its own table below. Adding a
   * language takes a new code, a new 81 slot table, a new branch in getString and a full set of
   * assignments in initStrings.
   */
  public static int langEnglish  = 0;
  /**
   * getString tests the codes in the order English, French, Italian, Spanish, Dutch and takes the
   * first match. These fields are not final, so if two codes held the same value the earlier
   * branch would win. With langFrench set to 0, for example, language 0 would still read the
   * English table and the French one could never be reached.
   */
  public static int langFrench   = 1;
  /**
   * Setting language to 2 makes every later getString call read italianStrings. The tables are
   * already filled by then, or that same call fills them, so switching language needs no other
   * step.
   */
  public static int langItalian  = 2;
  /**
   * Code 3 selects the Spanish table even though initStrings fills the Spanish array last. Code
   * values only pick a branch in getString and have no link to the order in which the tables are
   * filled.
   */
  public static int langSpanish  = 3;
  /**
   * 4 is the highest code. A value such as 5 or -1 matches no branch, so getString returns the
   * empty string for every id, though it still runs initStrings on the first call.
   */
  public static int langDutch    = 4;

  /**
   * Every table has 81 slots, ids 0 to 80, because bombTypesLabel at 80 is the highest id. An id
   * above 80 needs all five sizes raised together, or its assignment in initStrings throws
   * ArrayIndexOutOfBoundsException. The five tables must stay the same length so that an id valid
   * in one is valid in all.
   */
  public static String englishStrings[] = new String[ 81 ];
  /**
   * Declared with the brackets after the name, which Java treats the same as String[]. Only the
   * French branch of getString reads it.
   */
  public static String frenchStrings [] = new String[ 81 ];
  /**
   * Read only when language equals langItalian, and filled by the third block of initStrings.
   */
  public static String italianStrings[] = new String[ 81 ];
  /**
   * Read only when language equals langSpanish. Its block is the last one to run in initStrings.
   */
  public static String spanishStrings[] = new String[ 81 ];
  /**
   * Read only when language equals langDutch. Like the other tables, this field is public and not
   * final, so getString reads whatever array the field refers to at the time of the call.
   */
  public static String dutchStrings[] = new String[ 81 ];

  /**
   * String ids, each an index into every language table. Id 0 has no named constant and is filled
   * by literal index in initStrings. Values must stay unique: two names sharing an id would let
   * the later assignment in initStrings overwrite the earlier one in every language.
   */
  public static int wellDone          = 1;
  /**
   * Ids 1 to 9 run without gaps, so wellDone plus k gives the k-th later entry, ending at goodLuck
   * when k is 8.
   */
  public static int zoneCompleted     = 2;
  public static int prepareForZone    = 3;
  public static int evilBomblord      = 4;
  public static int bombtekCaptured   = 5;
  /**
   * Ids 6, 7 and 8 each hold a whole story paragraph as a single literal with no line break
   * characters, so getString returns each one as an unbroken string.
   */
  public static int introStory        = 6;
  public static int capturedStory     = 7;
  public static int helpGuide         = 8;
  /**
   * goodLuck at 9 closes the first run, and the bomb group starts at 10 with no gap.
   */
  public static int goodLuck          = 9;
  
  /**
   * The bomb, mine and link bomb groups each list three names and then three descriptions. A
   * description therefore sits three ids after its name, for example smallBomb 10 and
   * smallBombDesc 13.
   */
  public static int smallBomb         = 10;
  /**
   * With the three-apart layout, mediumBomb 11 pairs with mediumBombDesc 14 and largeBomb 12 pairs
   * with largeBombDesc 15.
   */
  public static int mediumBomb        = 11;
  public static int largeBomb         = 12;
  public static int smallBombDesc     = 13;
  public static int mediumBombDesc    = 14;
  /**
   * largeBombDesc 15 ends the bomb group, and the mine group picks up at 16.
   */
  public static int largeBombDesc     = 15;

  /**
   * The mine group repeats the bomb group layout six ids later. smallMine 16 is smallBomb 10 plus
   * 6, and its description sits at 16 plus 3, which is 19.
   */
  public static int smallMine         = 16;
  public static int mediumMine        = 17;
  public static int largeMine         = 18;
  public static int smallMineDesc     = 19;
  public static int mediumMineDesc    = 20;
  public static int largeMineDesc     = 21;

  /**
   * The link bomb group adds another six. Across the three groups, take g as 0 for bombs, 1 for
   * mines and 2 for link bombs, and s as 0 small, 1 medium and 2 large. The name id is then 10 +
   * 6g + s and the description id is 13 + 6g + s, so a medium link bomb gives 10 + 12 + 1 = 23 and
   * 26.
   */
  public static int smallLinkBomb     = 22;
  public static int mediumLinkBomb    = 23;
  public static int largeLinkBomb     = 24;
  public static int smallLinkBombDesc = 25;
  public static int mediumLinkBombDesc= 26;
  /**
   * 27 is the last id of the three grouped blocks. From 28 on, the layout changes to alternating
   * name and description pairs.
   */
  public static int largeLinkBombDesc = 27;

  /**
   * From here on, tile and bomb entries alternate name then description, so a description is one
   * id after its name, for example iceTile 28 and iceTileDesc 29.
   */
  public static int iceTile           = 28;
  public static int iceTileDesc       = 29;
  /**
   * From 28 to 41 every name id is even and every description id is odd, for example crackedTile
   * 30 and crackedTileDesc 31. Inserting a single id in this range would flip that parity for
   * everything after it.
   */
  public static int crackedTile       = 30;
  public static int crackedTileDesc   = 31;
  public static int rivetedTile       = 32;
  public static int rivetedTileDesc   = 33;
  
  /**
   * The pairing carries on past the tile entries into the bomb, teleporter and blank tile entries,
   * so swellBomb 34 pairs with 35 and teleporter 36 pairs with 37.
   */
  public static int swellBomb          = 34;
  public static int swellBombDesc      = 35;
  public static int teleporter         = 36;
  public static int teleporterDesc     = 37;
  public static int blankTile          = 38;
  public static int blankTileDesc      = 39;
  public static int slottedBomb        = 40;
  /**
   * slottedBombDesc 41 ends the run of pairs. Ids from 42 onward are single entries for menus and
   * screens.
   */
  public static int slottedBombDesc    = 41;

  /**
   * Ids 42 to 48 are consecutive single entries with no paired descriptions.
   */
  public static int blastZone         = 42;
  public static int newGame           = 43;
  public static int continueGame      = 44;
  public static int help              = 45;
  public static int about             = 46;
  /**
   * soundOn 47 and soundOff 48 sit next to each other, so soundOn + 1 is soundOff. The vibrate
   * texts at 49 and 50 keep the same on-then-off order.
   */
  public static int soundOn           = 47;
  public static int soundOff          = 48;
  /**
   * Ids 49 and 50 are skipped here because initStrings fills them by literal index with the
   * vibrate on and off text. A new constant must not take 49 or 50 unless it is meant to address
   * those same entries.
   */
  public static int highScores        = 51;
  /**
   * The text at this id differs in each table, so the label for the language option changes as
   * soon as language is changed and the next lookup runs.
   */
  public static int languageMenu      = 52;
  /**
   * quit at 53 is the last entry of the run that starts at highScores 51.
   */
  public static int quit              = 53;
  
  /**
   * Ids 54 to 58 are single entries holding the loading, credit and ready texts, each with no
   * paired description.
   */
  public static int loading           = 54;
  public static int copyright         = 55;
  public static int moreInfo          = 56;
  public static int ready             = 57;
  public static int finished          = 58;

  /**
   * finishedDesc 59 and finishedDesc2 60 are two consecutive paragraphs, and in the English table
   * the second one continues the first.
   */
  public static int finishedDesc      = 59;
  public static int finishedDesc2     = 60;
  public static int visitSite         = 61;
  /**
   * cameraControl 62 and cameraControlDesc 63 go back to the name then description pairing, one id
   * apart.
   */
  public static int cameraControl     = 62;
  public static int cameraControlDesc = 63;
  /**
   * levelComplete at 64 is a single entry and ends this run.
   */
  public static int levelComplete     = 64;

  /**
   * newTile 65 and gameTip 66 are heading texts. Each is a separate slot even where a translation
   * is a single word.
   */
  public static int newTile           = 65;
  public static int gameTip           = 66;
  /**
   * Ids 67 to 70 are four short labels for zone, level, lives and score.
   */
  public static int zoneLabel         = 67;
  public static int levelLabel        = 68;
  public static int livesLabel        = 69;
  public static int scoreLabel        = 70;

  /**
   * aimDesc 71 is a full pair of sentences rather than a label. No name id comes before it as a
   * partner, unlike the paired descriptions from 28 to 41.
   */
  public static int aimDesc           = 71;
  public static int controlsLabel     = 72;
  /**
   * Ids 73 to 78 are the six control lines. Each English entry pairs an action with a keypad
   * digit: 1 camera, 2 up, 8 down, 4 left, 6 right and 5 center. The other four tables keep the
   * same digits.
   */
  public static int controlCamera     = 73;
  public static int controlUp         = 74;
  public static int controlDown       = 75;
  public static int controlLeft       = 76;
  public static int controlRight      = 77;
  public static int controlCenter     = 78;
  /**
   * tileTypesLabel 79 and bombTypesLabel 80 are the last two headings. A new id would go at 81 and
   * would need every table size raised to 82.
   */
  public static int tileTypesLabel    = 79;
  /**
   * Highest id; the table size of 81 is this value plus one.
   */
  public static int bombTypesLabel    = 80;

  /**
   * Returns the text for id string in the current language. The id must be in 0 to 80; a negative
   * or larger id makes the array access throw ArrayIndexOutOfBoundsException. After initStrings
   * every slot from 0 to 80 is filled in all five tables, so a valid id never yields null. A new
   * id left unassigned in some language would return null for that language.
   */
  public static final String getString( int string )
  {
    // The flag is set only after initStrings returns. If an assignment there throws, the flag
    // stays false and the next call runs initStrings again from the start.
    if( !initialized )
    {
      initStrings(); //Only do this when we need it the first time
      initialized = true;
    }
    
    // The language codes are non-final fields, so they could not serve as case labels in a switch,
    // which needs constant expressions. A code that matches none of the five falls through to the
    // empty string instead of throwing.
    if( language == langEnglish )
      return englishStrings[ string ];
    else if( language == langFrench )
      return frenchStrings [ string ];
    else if( language == langItalian )
      return italianStrings[ string ];
    else if( language == langSpanish )
      return spanishStrings[ string ];
    else if( language == langDutch )
      return dutchStrings[ string ];
    else
      return "";
  }

  /**
   * Fills all five tables with the same set of ids, 0 to 80, so when an id is added every language
   * block must be extended together. The blocks write to separate arrays, so their order has no
   * effect. Running this again overwrites each slot with the same text.
   */
  public static final void initStrings()
  {
    // No constant names slot 0, so every language block addresses it by literal index.
    englishStrings[ 0              ]    = "# EXIT";
    // Each slot is addressed by its constant, so renumbering a constant moves its text in all five
    // blocks at once, as long as the new value is unused and is not 0, 49 or 50.
    englishStrings[ wellDone       ]    = "WELL DONE!";
    englishStrings[ zoneCompleted  ]    = "Zone completed!";
    englishStrings[ prepareForZone ]    = "Prepare for zone";
    englishStrings[ evilBomblord   ]    = "EVIL BOMBLORD!";
    englishStrings[ bombtekCaptured]    = "BOMBTEK CAPTURED!";
    // Within a block the assignments can come in any order, since each one targets its own slot.
    // Only a slot missed entirely would stay null.
    englishStrings[ introStory     ]    = "The evil bomblord has begun his reign of terror planting bombs across the world. Only one person can stop him before its too late, the explosives expert Bombtek!";
    englishStrings[ capturedStory  ]    = "Bomblord has captured our hero Bombtek! and banished him to the top of Blast Tower.";
    englishStrings[ helpGuide      ]    = "Help guide Bombtek! down the tower, destroying all bombs along the way and stop the evil Bomblord from destroying mankind.";
    englishStrings[ goodLuck       ]    = "GOOD LUCK!";

	  // These are the bomb group names: smallBomb 10, mediumBomb 11 and largeBomb 12. Their three
	  // descriptions follow at 13 to 15.
	  englishStrings[ smallBomb      ]    = "SMALL BOMB";
    englishStrings[ mediumBomb     ]    = "MEDIUM BOMB";
    englishStrings[ largeBomb      ]    = "LARGE BOMB";
  	// The 3 seconds in this text is a literal. If the delay it describes changes, this entry and
  	// its four translations must be edited to match.
  	englishStrings[ smallBombDesc  ]    = "Small bombs destroy the tile they are on and detonate all perpendicular bombs. Once detonated the player must move away within 3 seconds or they will be blown up.";
    englishStrings[ mediumBombDesc ]    = "Medium bombs destroy all immediate neighbouring bombs and detonate all bombs within a 2 tile diamond blast zone.";
    englishStrings[ largeBombDesc  ]    = "Large bombs destroy all bombs within 2 tiles and detonate all bombs within a 3 tile diamond blast zone.";

    englishStrings[ smallMine      ]    = "SMALL MINE";
    englishStrings[ mediumMine     ]    = "MEDIUM MINE";
    englishStrings[ largeMine      ]    = "LARGE MINE";
  	// The mine descriptions describe their blast ranges by pointing back to the bomb sizes in
  	// words. A change to the bomb descriptions can therefore leave these three entries out of step
  	// unless they are edited too.
  	englishStrings[ smallMineDesc  ]    = "Small mine is detonated as soon as the player walks off the tile. Blast range is identical to Small bombs.";
    englishStrings[ mediumMineDesc ]    = "Medium mine is detonated as soon as the player walks off the tile. Blast range is identical to Medium bombs.";
    englishStrings[ largeMineDesc  ]    = "Large mine is detonated as soon as the player walks off the tile. Blast range is identical to Large bombs.";

    englishStrings[ smallLinkBomb  ]    = "SMALL LINK BOMB";
    englishStrings[ mediumLinkBomb ]    = "MEDIUM LINK BOMB";
    englishStrings[ largeLinkBomb  ]    = "LARGE LINK BOMB";
  	// The three link bomb descriptions at ids 25, 26 and 27 share one sentence and differ only in
  	// the size word.
  	englishStrings[ smallLinkBombDesc]  = "Small link bombs will detonate all other link bombs in the level of any size. Blast range is identical to Small bombs.";
    englishStrings[ mediumLinkBombDesc]    = "Medium link bombs will detonate all other link bombs in the level of any size. Blast range is identical to Medium bombs.";
    englishStrings[ largeLinkBombDesc]    = "Large link bombs will detonate all other link bombs in the level of any size. Blast range is identical to Large bombs.";

    // The pair block starts here, with the name at an even id and its description at the next odd
    // id, up to 41.
    englishStrings[ iceTile  ]          = "ICE TILE";
    englishStrings[ iceTileDesc ]       = "Ice tiles cause the player to slide to the next tile in the direction they are walking. Sliding is paused when detonation occurs.";
    englishStrings[ crackedTile ]       = "CRACKED TILE";
    englishStrings[ crackedTileDesc ]   = "Cracked tiles will collapse as soon as the player walks off them. They do not detonate surrounding bombs.";
    englishStrings[ rivetedTile ]       = "RIVETED TILE";
    englishStrings[ rivetedTileDesc ]   = "Riveted tiles cannot be destroyed by explosions. Use these tiles to safely detonate medium and large bombs.";

    englishStrings[ swellBomb       ]   = "SWELL BOMB";
    englishStrings[ swellBombDesc   ]   = "Swell bombs cycle between small medium and large bombs. Swelling is paused when detonation occurs.";
    englishStrings[ teleporter      ]   = "TELEPORTER";
    englishStrings[ teleporterDesc  ]   = "Teleporters will instantly transport Bombtek to a randomly selected teleporter within the level if one exists.";
    englishStrings[ blankTile       ]   = "BLANK TILE";
    englishStrings[ blankTileDesc   ]   = "Blank tiles can be destroyed by neighbouring bombs.";
    englishStrings[ slottedBomb     ]   = "SLOTTED BOMB";
    // slottedBombDesc at 41 is the last of the paired entries in this block.
    englishStrings[ slottedBombDesc ]   = "Slotted bombs allow the player to move the bomb along provided slots in the tiles. The player may choose to either move or light a Slotted bomb.";
    
    // blastZone 42 begins the run of single menu entries in this block.
    englishStrings[ blastZone    ]    = "BLAST ZONE";
    englishStrings[ newGame      ]    = "NEW GAME";
    englishStrings[ continueGame ]    = "CONTINUE";
    englishStrings[ help         ]    = "HELP";
    englishStrings[ about        ]    = "ABOUT";
    englishStrings[ soundOn      ]    = "SOUND ON";
    englishStrings[ soundOff     ]    = "SOUND OFF";
    // Ids 49 and 50 have no named constants, so these two slots are written by number here and in
    // each of the other language blocks. Renumbering the constants around them must keep 49 and 50
    // free.
    englishStrings[ 49           ]    = "VIBRATE ON";
    englishStrings[ 50           ]    = "VIBRATE OFF";
    // After the two literal slots, the constants resume at highScores 51.
    englishStrings[ highScores   ]    = "HIGH SCORES";
    englishStrings[ languageMenu ]    = "LANGUAGE";
    englishStrings[ quit         ]    = "QUIT";
    // loading at 54 starts a run of single entries that continues with no gaps to bombTypesLabel
    // at 80.
    englishStrings[ loading           ] = "Loading";
    englishStrings[ copyright         ]= "Bombtek copyright 2007 Kestrel Studios.";
    englishStrings[ moreInfo          ]= "For more information about Bombtek and other great games, go to kestrelstudios.example";
    englishStrings[ ready             ]= "READY";
    englishStrings[ finished          ]= "FINISHED!";
    // The closing text is split across two ids, finishedDesc and finishedDesc2, rather than stored
    // as one long literal.
    englishStrings[ finishedDesc      ]="You have guided bombtek safely down Blast Tower just in time to prevent the evil Bomblord from destroying mankind.";
    englishStrings[ finishedDesc2     ]="All the bombs have been destroyed and the evil Bomblord has finally been brought to justice. Once again the world is safe.  For now...";
    englishStrings[ visitSite         ]    = "Visit kestrelstudios.example for more great games.";
    englishStrings[ cameraControl     ]    = "CAMERA CONTROL";
    // The key named in this text is the same digit shown in the controlCamera entry below. Moving
    // camera mode to another key therefore means editing both entries in every block.
    englishStrings[ cameraControlDesc ]    = "You can use the camera to view non-visible areas of a level by pressing '1' and moving camera in all directions.";
    englishStrings[ levelComplete     ]    = "LEVEL COMPLETE!";
    englishStrings[ newTile           ]    = "NEW TILE...";
    englishStrings[ gameTip           ]    = "GAME TIP...";
    englishStrings[ zoneLabel         ]    = "ZONE";
    englishStrings[ levelLabel        ]    = "LEVEL";
    englishStrings[ livesLabel        ]    = "LIVES";
    englishStrings[ scoreLabel        ]    = "SCORE";
    englishStrings[ aimDesc           ]    = "The aim of bombtek is simple. Detonate all bombs in the level without destroying the area you are standing on.";
    englishStrings[ controlsLabel     ]    = "CONTROLS:";
    englishStrings[ controlCamera     ]    = "1 - Camera mode";
    // The digits for up, down, left and right are 2, 8, 4 and 6, which form a cross around 5 on a
    // phone keypad, and 5 is used for the center action.
    englishStrings[ controlUp         ]    = "UP, 2 - Walk Up";
    englishStrings[ controlDown       ]    = "DOWN, 8 - Walk Down";
    englishStrings[ controlLeft       ]    = "LEFT, 4 - Walk Left";
    englishStrings[ controlRight      ]    = "RIGHT, 6 - Walk Right";
    englishStrings[ controlCenter     ]    = "CENTER, 5 - Light Fuse / Move Bomb";
    englishStrings[ tileTypesLabel     ]    = "TILE TYPES:";
    // Slot 80 is the last index of an 81 slot table, and this is the final English assignment.
    englishStrings[ bombTypesLabel     ]    = "BOMB TYPES:";
		
    // The French table uses the same ids as the English block, slot for slot.
    frenchStrings[ 0                ]    = "# SORTIE";
    frenchStrings[ wellDone         ]    = "FÉLICITATIONS!";
    frenchStrings[ zoneCompleted    ]    = "Zone Accomplie!";
    frenchStrings[ prepareForZone   ]    = "Préparez-vous à la zone";
    frenchStrings[ evilBomblord     ]    = "MAL BOMBLORD!";
    frenchStrings[ bombtekCaptured  ]    = "BOMBTEK A CAPTURÉ!";
    frenchStrings[ introStory       ]    = "Le bomblord mauvais a commencé son règne de la terreur plantant des bombes à travers le monde. Seulement une personne peut l'arrêter avant son trop en retard, l'expert en matière Bombtek d'explosifs!";
    frenchStrings[ capturedStory    ]    = "Bomblord a capturé notre héros Bombtek ! et bani lui jusqu au dessus de la tour de souffle.";
    frenchStrings[ helpGuide        ]    = "Guide Bombtek d'aide ! en bas de la tour, détruisant toutes les bombes le long de la manière et arrêtez le Bomblord mauvais de l'humanité détruisante.";
    frenchStrings[ goodLuck         ]    = "BONNE CHANCE!";

	  // The French bomb, mine and link bomb groups follow the same order as the English block,
	  // with three names and then three descriptions.
	  frenchStrings[ smallBomb        ]    = "PETITE BOMBE";
    frenchStrings[ mediumBomb       ]    = "MOYENNE BOMBE";
    frenchStrings[ largeBomb        ]    = "GRANDE BOMBE";
  	frenchStrings[ smallBombDesc    ]    = "Les petites bombes détruiront seulement la tuile de bombe mais détoneront toutes les bombes immédiatement voisines. Une fois que détoné le joueur doit déplacer une place loin dans 3 secondes ou elles seront faites sauter.";
    frenchStrings[ mediumBombDesc   ]    = "Les bombes moyennes détruiront toutes les bombes voisines immédiates et détoneront toutes les bombes à moins de 2 tuiles dans toutes les directions.";
    frenchStrings[ largeBombDesc    ]    = "Les grandes bombes détruiront toutes les bombes à moins de 2 places profondément et détoneront toutes les bombes à moins de 3 tuiles dans toutes les directions.";

    frenchStrings[ smallMine        ]    = "PETITE MINE";
    frenchStrings[ mediumMine       ]    = "MOYENNE MINE";
    frenchStrings[ largeMine        ]    = "GRANDE MINE";
  	frenchStrings[ smallMineDesc    ]    = "La petite mine est détonée dès que le joueur marchera outre de la tuile. La chaîne de souffle est identique à de petites bombes.";
    frenchStrings[ mediumMineDesc   ]    = "La mine moyenne est détonée dès que le joueur marchera outre de la tuile. La chaîne de souffle est identique à med des bombes.";
    frenchStrings[ largeMineDesc    ]    = "La grande mine est détonée dès que le joueur marchera outre de la tuile. La chaîne de souffle est identique à de grandes bombes.";

    frenchStrings[ smallLinkBomb    ]    = "PETITE BOMBE DE LIEN";
    frenchStrings[ mediumLinkBomb   ]    = "BOMBE MOYENNE DE LIEN";
    frenchStrings[ largeLinkBomb    ]    = "GRANDE BOMBE DE LIEN";
  	// Like the English ones, the French link bomb descriptions at ids 25 to 27 differ only in
  	// their size wording.
  	frenchStrings[ smallLinkBombDesc]    = "Les petites bombes de lien détoneront toutes autres bombes de lien au niveau de n'importe quelle taille. La chaîne de souffle est identique à de petites bombes.";
    frenchStrings[ mediumLinkBombDesc]   = "Les bombes de lien de med détoneront toutes autres bombes de lien au niveau de n'importe quelle taille. La chaîne de souffle est identique à med des bombes.";
    frenchStrings[ largeLinkBombDesc]    = "Les grandes bombes de lien détoneront toutes autres bombes de lien au niveau de n'importe quelle taille. La chaîne de souffle est identique à de grandes bombes.";

    frenchStrings[ iceTile  ]           = "TUILE DE GLACE";
    frenchStrings[ iceTileDesc ]        = "Les tuiles de glace font glisser le joueur à la prochaine tuile dans la direction qu'elles marchent.";
    frenchStrings[ crackedTile ]        = "TUILE CRIQUÉE";
    frenchStrings[ crackedTileDesc ]    = "Les tuiles criquées s'effondreront dès que le joueur marchera outre d'elles. Ils ne détonent pas les bombes environnantes.";
    frenchStrings[ rivetedTile ]        = "TUILE RIVETÉE";
    frenchStrings[ rivetedTileDesc ]    = "Des tuiles rivetées ne peuvent pas être détruites par des explosions mais un joueur peut encore être tué si se tenant sur une tuile rivetée et dans la rouge-zone d'un souffle.";

    frenchStrings[ swellBomb          ]  = "BOMBE DE BOSSE";
    frenchStrings[ swellBombDesc      ]  = "Gonflez les bombes font un cycle entre le petit milieu et les grandes bombes. S'ils sont détonés ils auront le même effet que la bombe qui est courante dans le cycle.";
    // TELEPORTER has the same text in all five tables, yet each block must still assign it. A slot
    // left unassigned stays null, and getString would return null for that language.
    frenchStrings[ teleporter         ]  = "TELEPORTER";
    frenchStrings[ teleporterDesc     ]  = "Teleporters transportera immédiatement Bombtek à un teleporter aléatoirement choisi dans le niveau si on existe. Teleporters peut être employé pour détoner les explosifs moyens et grands directement pendant que le déplacer par télépathie a lieu avant que la détonation se produise.";
    frenchStrings[ blankTile          ]  = "TUILE BLANCHE";
    frenchStrings[ blankTileDesc      ]  = "Des tuiles blanches peuvent être détruites par les bombes voisines.";
    frenchStrings[ slottedBomb        ]  = "BOMBE ENCOCHÉE";
    frenchStrings[ slottedBombDesc    ]  = "Les bombes encochées permettent au joueur de déplacer la bombe le long des fentes fournies dans les tuiles. Un joueur choisira au mouvement ou allumera une bombe encochée au moyen dessus d'un menu d'écran.";

    frenchStrings[ blastZone      ]     = "RAYON DE SOUFFLE";
    frenchStrings[ newGame        ]     = "NOUVEAU JEU";
    frenchStrings[ continueGame   ]     = "CONTINUEZ";
    frenchStrings[ help           ]     = "AIDE";
    frenchStrings[ about          ]     = "AU SUJET DE";
    frenchStrings[ soundOn        ]     = "BRUIT DESSUS";
    frenchStrings[ soundOff       ]     = "BRUIT AU LOIN";
    // Slots 49 and 50 are written by number here, as in the English block. Leaving out these two
    // lines would leave both slots null for French.
    frenchStrings[ 49             ]     = "VIBREZ DESSUS";
    frenchStrings[ 50             ]     = "VIBREZ AU LOIN";
    frenchStrings[ highScores     ]     = "HAUTS POINTS";
    frenchStrings[ languageMenu   ]     = "LANGUE";
    frenchStrings[ quit           ]     = "STOPPÉ";
    frenchStrings[ loading        ]     = "Chargement";
    frenchStrings[ copyright      ]     = "Kestrel Studios 2007 de copyright de Bombtek.";
    frenchStrings[ moreInfo       ]     = "Pour plus d'informations sur Bombtek et d'autres grands jeux, allez à kestrelstudios.example";
    frenchStrings[ ready          ]     = "PRÊT";
    frenchStrings[ finished       ]     = "FINI!";
    frenchStrings[ finishedDesc   ]     ="Vous avez guidé le bombtek sans risque en bas de la tour de souffle juste à temps d'empêcher le Bomblord mauvais de l'humanité détruisante.";
    frenchStrings[ finishedDesc2  ]     ="Toutes les bombes ont été détruites et le Bomblord mauvais a été finalement apporté à la justice. De nouveau le monde est sûr. Pour maintenant...";
    frenchStrings[ visitSite      ]     = "Visite kestrelstudios.example pour des jeux plus grands.";
    frenchStrings[ cameraControl  ]     = "COMMANDE D'APPAREIL-PHOTO";
    frenchStrings[ cameraControlDesc ]  = "Vous pouvez employer l'appareil-photo pour regarder des secteurs non-évidents d'un niveau par '1 'de pression et d'appareil-photo mobile dans toutes les directions.";
    frenchStrings[ levelComplete  ]     = "FINITION!";
    frenchStrings[ newTile        ]     = "NOUVELLE TUILE";
    frenchStrings[ gameTip        ]     = "TIP DE JEU";
    // zoneLabel reads the same in French as in English, but it is still a separate slot in this
    // table and must be assigned.
    frenchStrings[ zoneLabel      ]     = "ZONE";
    frenchStrings[ levelLabel     ]     = "NIVEAU";
    frenchStrings[ livesLabel     ]     = "LES VIES";
    frenchStrings[ scoreLabel     ]     = "POINTS";
    frenchStrings[ aimDesc        ]     = "Le but du bombtek est simple. Détonez toutes les bombes au niveau sans détruire le secteur que vous vous tenez dessus.";
    frenchStrings[ controlsLabel  ]     = "COMMANDES:";
    frenchStrings[ controlCamera  ]     = "1 - Mode d'appareil-photo";
    // The French control lines keep the digits 2, 8, 4, 6, 5 and 1 exactly as in English, so the
    // keys shown are the same whichever language is selected.
    frenchStrings[ controlUp      ]     = "VERS LE HAUT DE, 2 - Marchez Vers le haut";
    frenchStrings[ controlDown    ]     = "VERS LE BAS, 8 - Marchez Vers le bas";
    frenchStrings[ controlLeft    ]     = "GAUCHE, 4 - La Promenade Est partie";
    frenchStrings[ controlRight   ]     = "DROITE, 6 - Droite De Promenade";
    frenchStrings[ controlCenter  ]     = "CENTRE, 5 - Bombe Légère De Fusible / Mouvement";
    frenchStrings[ tileTypesLabel ]     = "TYPES DE TUILE:";
    // This is the last French assignment. Slot 80 completes the 81 slots of this table.
    frenchStrings[ bombTypesLabel ]     = "TYPES DE BOMBE:";

    // The Italian block writes slot 0 by number and then the named ids, matching the English block
    // slot for slot.
    italianStrings[ 0               ]    = "# USCITA";
    italianStrings[ wellDone        ]    = "CONGRATULAZIONI!";
    italianStrings[ zoneCompleted   ]    = "Zona completata!";
    italianStrings[ prepareForZone  ]    = "Preparisi per la zona";
    italianStrings[ evilBomblord    ]    = "MALVAGITÀ BOMBLORD!";
    italianStrings[ bombtekCaptured ]    = "BOMBTEK BLOCCATO!";
    italianStrings[ introStory      ]    = "Il bomblord diabolico ha cominciato il suo regno del terrore che pianta le bombe attraverso il mondo. Soltanto una persona può arrestarla prima del relativo troppo ritardato, l'esperto Bombtek degli esplosivi!";
    italianStrings[ capturedStory   ]    = "Bomblord ha bloccato il nostro hero Bombtek! e banished lui alla parte superiore della torretta di scoppio.";
    italianStrings[ helpGuide       ]    = "Guida Bombtek di aiuto! giù la torretta, distruggente tutte le bombe lungo il senso ed arresti il Bomblord diabolico dal distruggere l'umanità.";
    italianStrings[ goodLuck        ]    = "BUONA FORTUNA!";

	  // The Italian bomb group starts at 10, as it does in every block.
	  italianStrings[ smallBomb       ]    = "PICCOLA BOMBA";
    italianStrings[ mediumBomb      ]    = "BOMBA MEDIA";
    italianStrings[ largeBomb       ]    = "GRANDE BOMBA";
  	italianStrings[ smallBombDesc   ]    = "Le piccole bombe distruggeranno soltanto le mattonelle della bomba ma faranno esplodere tutte le bombe immediatamente vicine. Una volta che esploso il giocatore deve spostare un quadrato via in 3 secondi o saranno scoppiate.";
    italianStrings[ mediumBombDesc  ]    = "Le bombe medie distruggeranno tutte le bombe vicine immediate e faranno esplodere tutte le bombe all'interno di 2 mattonelle in tutti i sensi.";
    italianStrings[ largeBombDesc   ]    = "Le grandi bombe distruggeranno tutte le bombe all'interno di 2 quadrato in profondità e faranno esplodere tutte le bombe all'interno di 3 mattonelle in tutti i sensi.";

    italianStrings[ smallMine       ]    = "PICCOLA MINIERA";
    italianStrings[ mediumMine      ]    = "MINIERA MEDIA";
    italianStrings[ largeMine       ]    = "GRANDE MINIERA";
  	italianStrings[ smallMineDesc   ]    = "La piccola miniera è fatta esplodere non appena il giocatore cammina fuori delle mattonelle. La gamma di scoppio è identica alle piccole bombe.";
    italianStrings[ mediumMineDesc  ]    = "La miniera media è fatta esplodere non appena il giocatore cammina fuori delle mattonelle. La gamma di scoppio è identica a med le bombe.";
    italianStrings[ largeMineDesc   ]    = "La grande miniera è fatta esplodere non appena il giocatore cammina fuori delle mattonelle. La gamma di scoppio è identica alle grandi bombe.";

    italianStrings[ smallLinkBomb   ]    = "PICCOLA BOMBA DI COLLEGAMENTO";
    italianStrings[ mediumLinkBomb  ]    = "BOMBA MEDIA DI COLLEGAMENTO";
    italianStrings[ largeLinkBomb   ]    = "GRANDE BOMBA DI COLLEGAMENTO";
  	italianStrings[ smallLinkBombDesc]   = "Le piccole bombe di collegamento faranno esplodere tutte le altre bombe di collegamento nel livello di tutto il formato. La gamma di scoppio è identica alle piccole bombe.";
    italianStrings[ mediumLinkBombDesc]  = "Le bombe di collegamento di med faranno esplodere tutte le altre bombe di collegamento nel livello di tutto il formato. La gamma di scoppio è identica a med le bombe.";
    italianStrings[ largeLinkBombDesc]   = "Le grandi bombe di collegamento faranno esplodere tutte le altre bombe di collegamento nel livello di tutto il formato. La gamma di scoppio è identica alle grandi bombe.";

    italianStrings[ iceTile  ]          = "MATTONELLE DEL GHIACCIO";
    italianStrings[ iceTileDesc ]       = "Le mattonelle del ghiaccio inducono il giocatore a fare scorrere alle mattonelle seguenti nel senso che stanno camminando.";
    italianStrings[ crackedTile ]       = "MATTONELLE CRACKED";
    italianStrings[ crackedTileDesc ]   = "Le mattonelle cracked sprofonderanno non appena il giocatore cammina fuori di loro. Non fanno esplodere le bombe circostanti.";
    italianStrings[ rivetedTile ]       = "MATTONELLE RIVETTATE";
    italianStrings[ rivetedTileDesc ]   = "Le mattonelle rivettate non possono essere distrutte dalle esplosioni ma un giocatore può ancora essere ucciso se levandosi in piedi sulle mattonelle rivettate ed all'interno della rosso-zona di uno scoppio";

    italianStrings[ swellBomb          ]  = "BOMBA DELLO SWELL";
    italianStrings[ swellBombDesc      ]  = "Gonfi le bombe ciclano fra il piccolo mezzo e le grandi bombe. Se sono fatti esplodere avranno lo stesso effetto della bomba che è corrente nel ciclo.";
    // Id 36 gets the same text here as in the other four tables.
    italianStrings[ teleporter         ]  = "TELEPORTER";
    italianStrings[ teleporterDesc     ]  = "Teleporters immediatamente trasporterà Bombtek ad un teleporter a caso selezionato all'interno del livello se uno esiste. Teleporters può essere usato per fare esplodere direttamente gli esplosivi medi e grandi mentre il teleport avviene prima che la detonazione accada.";
    italianStrings[ blankTile          ]  = "MATTONELLE IN BIANCO";
    italianStrings[ blankTileDesc      ]  = "Le mattonelle in bianco possono essere distrutte dalle bombe vicine.";
    italianStrings[ slottedBomb        ]  = "BOMBA SCANALATA";
    italianStrings[ slottedBombDesc    ]  = "Le bombe scanalate permettono che il giocatore sposti la bomba lungo le scanalature fornite nelle mattonelle. Un giocatore sceglierà al movimento o illuminerà una bomba scanalata per mezzo sopra di un menu di schermo.";

    italianStrings[ blastZone    ]      = "RAGGIO DI SCOPPIO";
    italianStrings[ newGame      ]      = "NUOVO GIOCO";
    italianStrings[ continueGame ]      = "CONTINUI";
    italianStrings[ help         ]      = "AIUTO";
    italianStrings[ about        ]      = "NOI";
    italianStrings[ soundOn      ]      = "SUONO SOPRA";
    italianStrings[ soundOff     ]      = "SUONO FUORI";
    // These are the literal slots 49 and 50 again, and both lines must be present in this block.
    italianStrings[ 49           ]      = "VIBRI SOPRA";
    italianStrings[ 50           ]      = "VIBRI FUORI";
    italianStrings[ highScores   ]      = "ALTI SEGNI";
    italianStrings[ languageMenu ]      = "LINGUA";
    italianStrings[ quit         ]      = "RINUNCIATO";
    italianStrings[ loading           ] = "Caricamento";
    italianStrings[ copyright         ]= "Kestrel Studios 2007 del copyright di Bombtek.";
    italianStrings[ moreInfo          ]= "Per le più informazioni su Bombtek e su altri giochi grandi, vada a kestrelstudios.example";
    italianStrings[ ready             ]= "ASPETTI";
    italianStrings[ finished          ]= "RIFINITO!";
    italianStrings[ finishedDesc      ]="Avete guidato sicuro il bombtek giù la torretta di scoppio appena a tempo impedire il Bomblord diabolico distruggere l'umanità.";
    italianStrings[ finishedDesc2     ]="Tutte le bombe sono state distrutte ed il Bomblord diabolico infine è stato portato a giustizia. Ancora una volta il mondo è sicuro. Per ora...";
    italianStrings[ visitSite         ]    = "Chiamata kestrelstudios.example per i giochi più grandi.";
    italianStrings[ cameraControl     ]    = "MACCHINA FOTOGRAFICA";
    italianStrings[ cameraControlDesc ]    = "Potete usare la macchina fotografica per osservare le zone non-visibili di un livello 'da 1 'di pressione e della macchina fotografica commovente in tutti i sensi.";
    italianStrings[ levelComplete     ]    = "VINTO!";
    italianStrings[ newTile           ]    = "NUOVE MATTONELLE";
    italianStrings[ gameTip           ]    = "TIP DEL GIOCO";
    italianStrings[ zoneLabel         ]    = "ZONA";
    italianStrings[ levelLabel        ]    = "LIVELLO";
    italianStrings[ livesLabel        ]    = "VITE";
    italianStrings[ scoreLabel        ]    = "SEGNO";
    italianStrings[ aimDesc           ]    = "Lo scopo di bombtek è semplice. Faccia esplodere tutte le bombe nel livello senza distruggere la zonasiete levandosi in piedi che iete levandosi in piedi sopra.";
    italianStrings[ controlsLabel     ]    = "COMANDI:";
    italianStrings[ controlCamera     ]    = "1 - Modo della macchina fotografica";
    // The Italian control lines keep the same keypad digits as the other tables.
    italianStrings[ controlUp         ]    = "SU, 2 - Cammini In su";
    italianStrings[ controlDown       ]    = "GIÙ, 8 - Cammini Giù";
    italianStrings[ controlLeft       ]    = "DI SINISTRA, 4 - Camminata Lasciata";
    italianStrings[ controlRight      ]    = "DESTRA, 6 - Destra Della Camminata";
    italianStrings[ controlCenter     ]    = "CENTRO, 5 - Bomba Chiara Movimento / Del Fusibile";
    italianStrings[ tileTypesLabel    ]    = "TIPI DELLE MATTONELLE:";
    // This is the last Italian assignment, slot 80.
    italianStrings[ bombTypesLabel    ]    = "TIPI DELLA BOMBA:";
		
		// The Dutch block comes before the Spanish one, but each block writes only its own array,
		// so the order changes nothing.
		dutchStrings[ 0                ]   = "# UITGANG";
    // Slot 0 for Dutch is again written by literal index.
    dutchStrings[ wellDone         ]   = "GELUKWENSEN!";
    dutchStrings[ zoneCompleted    ]   = "Voltooide streek!";
    dutchStrings[ prepareForZone   ]   = "Tref voor streek voorbereidingen";
    dutchStrings[ evilBomblord     ]   = "KWADE BOMBLORD!";
    dutchStrings[ bombtekCaptured  ]   = "BOMBTEK GEVANGEN!";
    dutchStrings[ introStory       ]   = "Kwaad is bomblord met van hem regeert van verschrikking plantend bommen over de wereld begonnen. Slechts één persoon kan hem vóór zijn te recent, de explosieven deskundige Bombtek tegenhouden!";
    dutchStrings[ capturedStory    ]   = "Bomblord heeft onze held Bombtek gevangen! en banished hem tot de bovenkant van de Toren van de Ontploffing.";
    dutchStrings[ helpGuide        ]   = "De gids Bombtek van de hulp! onderaan de toren, die alle bommen langs de manier vernietigt en houd kwade Bomblord van het vernietigen van mensheid tegen.";
    dutchStrings[ goodLuck         ]   = "GOED GELUK!";

	  // The Dutch groups keep the same id order as the other blocks, and only the text differs.
	  dutchStrings[ smallBomb        ]   = "KLEINE BOM";
    dutchStrings[ mediumBomb       ]   =  "MIDDELGROTE BOM";
    dutchStrings[ largeBomb        ]   =  "GROTE BOM";
  	dutchStrings[ smallBombDesc    ]   =  "De kleine bommen zullen vernietigen zullen slechts de bomtegel maar om het even welke onmiddellijk naburige bommen doen ontploffen. Zodra doen ontploffen moet de speler één vierkant binnen 3 seconden weg bewegen of zij zullen worden opgeblazen.";
    dutchStrings[ mediumBombDesc   ]   =  "De middelgrote bommen zullen alle directe naburige bommen vernietigen en zullen alle bommen binnen 2 tegels in alle richtingen doen ontploffen.";
    dutchStrings[ largeBombDesc    ]   =  "De grote bommen zullen diep alle bommen binnen 2 vierkanten vernietigen en zullen alle bommen binnen 3 tegels in alle richtingen doen ontploffen.";

    dutchStrings[ smallMine        ]   =  "KLEINE MIJN";
    dutchStrings[ mediumMine       ]   =  "MIDDELGROTE MIJN";
    dutchStrings[ largeMine        ]   =  "GROTE MIJN";
  	dutchStrings[ smallMineDesc    ]   =  "De kleine mijn wordt doen ontploffen zodra de speler van de tegel loopt. De waaier van de ontploffing is identiek aan kleine bommen.";
    dutchStrings[ mediumMineDesc   ]   =  "De middelgrote mijn wordt doen ontploffen zodra de speler van de tegel loopt. De waaier van de ontploffing is identiek aan med bommen.";
    dutchStrings[ largeMineDesc    ]   = "De grote mijn wordt doen ontploffen zodra de speler van de tegel loopt. De waaier van de ontploffing is identiek aan grote bommen.";

    dutchStrings[ smallLinkBomb    ]   = "DE KLEINE BOM VAN DE VERBINDING";
    dutchStrings[ mediumLinkBomb   ]   = "DE MIDDELGROTE BOM VAN DE VERBINDING";
    dutchStrings[ largeLinkBomb    ]   = "DE GROTE BOM VAN DE VERBINDING";
  	dutchStrings[ smallLinkBombDesc]   = "De kleine verbindingsbommen zullen alle andere verbindingsbommen in het niveau van om het even welke grootte doen ontploffen. De waaier van de ontploffing is identiek aan kleine bommen.";
    dutchStrings[ mediumLinkBombDesc]  = "De middelgrote verbindingsbommen zullen alle andere verbindingsbommen in het niveau van om het even welke grootte doen ontploffen. De waaier van de ontploffing is identiek aan Middelgrote bommen.";
    dutchStrings[ largeLinkBombDesc]   = "De grote verbindingsbommen zullen alle andere verbindingsbommen in het niveau van om het even welke grootte doen ontploffen. De waaier van de ontploffing is identiek aan grote bommen";

    dutchStrings[ iceTile        ]     = "DE TEGEL VAN HET IJS";
    dutchStrings[ iceTileDesc    ]     = "De tegels van het ijs bewegen de speler ertoe om aan de volgende tegel in de richting te glijden zij lopen.";
    dutchStrings[ crackedTile    ]     = "GEBARSTEN TEGEL";
    dutchStrings[ crackedTileDesc ]    = "De gebarsten tegels zullen instorten zodra de speler van hen loopt. Zij doen ontploffen geen omringende bommen.";   
    dutchStrings[ rivetedTile     ]    = "VASTGENAGELDE TEGEL";
    dutchStrings[ rivetedTileDesc ]    ="De vastgenagelde tegels kunnen door explosies worden vernietigd niet maar een speler kan nog worden gedood als status op een vastgenagelde tegel en binnen de rood-streek van een ontploffing.";

    dutchStrings[ swellBomb          ] =  "ZWEL BOM";
    dutchStrings[ swellBombDesc      ] =  "Zwel bommencyclus tussen kleine middelgrote en grote bommen. Als zij worden doen ontploffen zullen zij het zelfde effect zoals de bom hebben die in de cyclus huidig is.";
    dutchStrings[ teleporter         ] = "TELEPORTER";
    dutchStrings[ teleporterDesc     ] ="Teleporters zal onmiddellijk Bombtek aan willekeurig geselecteerd teleporter binnen het niveau vervoeren als één bestaat. Teleporters kan worden gebruikt om middelgrote en grote explosieven direct te doen ontploffen aangezien teleport plaatsvindt alvorens de ontploffing voorkomt.";
    dutchStrings[ blankTile          ] = "LEGE TEGEL";
    dutchStrings[ blankTileDesc      ] = "De lege tegels kunnen door naburige bommen worden vernietigd.";
    dutchStrings[ slottedBomb        ] = "INGELASTE BOM";
    dutchStrings[ slottedBombDesc    ] = "De ingelaste bommen staan de speler toe om de bom langs verstrekte groeven in de tegels te bewegen. Een speler zal verkiezen of een ingelaste bom bewegen of aansteken door middel van een het schermmenu.";

    dutchStrings[ blastZone      ]     = "DE STRAAL VAN DE ONTPLOFFING";
    dutchStrings[ newGame        ]     = "NIEUW SPEL";
    dutchStrings[ continueGame   ]     = "GA verder";
    dutchStrings[ help           ]     = "HULP";
    dutchStrings[ about          ]     = "ONGEVEER";
    dutchStrings[ soundOn        ]     = "GELUID";
    dutchStrings[ soundOff       ]     = "GELUID WEG";
    // Slots 49 and 50 for Dutch are written by number, like in the other blocks.
    dutchStrings[ 49             ]     = "TRIL";
    dutchStrings[ 50             ]     = "TRIL WEG";
    dutchStrings[ highScores     ]     = "HOGE SCORES";
    dutchStrings[ languageMenu   ]     = "TAAL";
    dutchStrings[ quit           ]     = "HOUD met op";
    dutchStrings[ loading        ]     = "Lading";
    dutchStrings[ copyright      ]     = "Het auteursrecht van Bombtek 2007 Kestrel Studios.";
    dutchStrings[ moreInfo       ]     = "Voor meer informatie over Bombtek en andere grote spelen, ga naar kestrelstudios.example";
    dutchStrings[ ready          ]     = "KLAAR";
    dutchStrings[ finished       ]     = "GEÏNDIGD!";
    dutchStrings[ finishedDesc   ]     ="U hebt bombtek veilig onderaan de Toren van de Ontploffing net op tijd geleid om kwade Bomblord te verhinderen mensheid te vernietigen.";
    dutchStrings[ finishedDesc2  ]     ="Alle bommen zijn vernietigd en kwade Bomblord is definitief gebracht aan rechtvaardigheid. Nogmaals is de wereld veilig. Voor nu...";
    dutchStrings[ visitSite      ]     = "Bezoek kestrelstudios.example voor meer grote spelen.";
    dutchStrings[ cameraControl  ]     = "CAMERA";
    dutchStrings[ cameraControlDesc ]  = "U kunt de camera aan menings niet zichtbare gebieden van een niveau gebruiken door ' 1 ' te drukken en camera in alle richtingen te bewegen.";
    dutchStrings[ levelComplete  ]     = "VOLLEDIG!";
    dutchStrings[ newTile        ]     = "NIEUWE TEGEL";
    dutchStrings[ gameTip        ]     = "WENK";
    dutchStrings[ zoneLabel      ]     = "STREEK";
    dutchStrings[ levelLabel     ]     = "NIVEAU";
    dutchStrings[ livesLabel     ]     = "Het LEVEN";
    dutchStrings[ scoreLabel     ]     = "SCORE";
    dutchStrings[ aimDesc        ]     = "Het doel van bombtek is eenvoudig. Doe ontploffen alle bommen in het niveau zonder het gebied te vernietigen u zich op bevindt.";
    dutchStrings[ controlsLabel  ]     = "CONTROLES:";
    dutchStrings[ controlCamera  ]     = "1 - De wijze van de camera";
    // The Dutch control lines at ids 74 to 77 keep the same digits as every other table.
    dutchStrings[ controlUp      ]     = "OP, 2 - Gang omhoog";
    dutchStrings[ controlDown    ]     = "ONDERAAN, 8 - Gang neer";
    dutchStrings[ controlLeft    ]     = "LINKER, 4 - Verlaten gang";
    dutchStrings[ controlRight   ]     = "RECHT, 6 - Het Recht van de gang";
    dutchStrings[ controlCenter  ]     = "CENTRUM, 5 - De lichte Bom van de Zekering / van de Beweging";
    dutchStrings[ tileTypesLabel ]     = "DE TYPES VAN TEGEL:";
    // This is the last Dutch assignment, slot 80 of dutchStrings.
    dutchStrings[ bombTypesLabel ]     = "DE TYPES VAN BOM:";


	// The Spanish block runs last. It writes only spanishStrings, so moving it earlier would
	// change nothing.
	spanishStrings[ 0              ]    = "# SALIDA";
    spanishStrings[ wellDone       ]    = "POZO HECHO!";
    spanishStrings[ zoneCompleted  ]    = "La zona terminó!";
    spanishStrings[ prepareForZone ]    = "Prepárese para la zona";
    spanishStrings[ evilBomblord   ]    = "MAL BOMBLORD!";
    spanishStrings[ bombtekCaptured]    = "BOMBTEK CAPTURÓ!";
    spanishStrings[ introStory     ]    = "El bomblord malvado ha comenzado su reinado del terror que plantaba bombas a través del mundo. ¡Solamente una persona puede pararlo antes de su demasiado atrasado, el experto Bombtek de los explosivos!";
    spanishStrings[ capturedStory  ]    = "Bomblord ha capturado a nuestro héroe Bombtek! y banished le a la tapa de la torre de la ráfaga.";
    spanishStrings[ helpGuide      ]    = "Help guide Bombtek! down the tower, destroying all bombs along the way and stop the evil Bomblord from destroying mankind.";
    spanishStrings[ goodLuck       ]    = "BUENA SUERTE!";

	  // The Spanish bomb group sits at ids 10 to 15, with the usual three names and then three
	  // descriptions.
	  spanishStrings[ smallBomb      ]    = "BOMBA PEQUEÑA";
    spanishStrings[ mediumBomb     ]    = "BOMBA MEDIA";
    spanishStrings[ largeBomb      ]    = "BOMBA GRANDE";
  	spanishStrings[ smallBombDesc  ]    = "Las bombas pequeñas destruyen el azulejo que están encendido y detonan todas las bombas perpendiculares. Una vez que esté detonado el jugador deba moverse lejos en el plazo de 3 segundos o estarán sopladas para arriba.";
    spanishStrings[ mediumBombDesc ]    = "Las bombas medias destruyen todas las bombas vecinas inmediatas y detonan todas las bombas dentro de una zona de la ráfaga del diamante de 2 azulejos.";
    spanishStrings[ largeBombDesc  ]    = "Las bombas grandes destruyen todas las bombas dentro de 2 azulejos y detonan todas las bombas dentro de una zona de la ráfaga del diamante de 3 azulejos.";

    spanishStrings[ smallMine      ]    = "MINA PEQUEÑA";
    spanishStrings[ mediumMine     ]    = "MINA MEDIA";
    spanishStrings[ largeMine      ]    = "MINA GRANDE";
  	spanishStrings[ smallMineDesc  ]    = "Se detona la mina pequeña tan pronto como el jugador camine del azulejo. La gama de la ráfaga es idéntica a las bombas pequeñas.";
    spanishStrings[ mediumMineDesc ]    = "Se detona la mina media tan pronto como el jugador camine del azulejo. La gama de la ráfaga es idéntica a las bombas medias.";
    spanishStrings[ largeMineDesc  ]    = "Se detona la mina grande tan pronto como el jugador camine del azulejo. La gama de la ráfaga es idéntica a las bombas grandes.";

    spanishStrings[ smallLinkBomb  ]    = "BOMBA PEQUEÑA DEL ACOPLAMIENTO";
    spanishStrings[ mediumLinkBomb ]    = "BOMBA MEDIA DEL ACOPLAMIENTO";
    spanishStrings[ largeLinkBomb  ]    = "BOMBA GRANDE DEL ACOPLAMIENTO";
  	spanishStrings[ smallLinkBombDesc]  = "Las bombas pequeñas del acoplamiento detonarán el resto de las bombas del acoplamiento en el nivel de cualquier tamaño. La gama de la ráfaga es idéntica a las bombas pequeñas.";
    spanishStrings[ mediumLinkBombDesc]    = "Las bombas medias del acoplamiento detonarán el resto de las bombas del acoplamiento en el nivel de cualquier tamaño. La gama de la ráfaga es idéntica a las bombas medias.";
    spanishStrings[ largeLinkBombDesc]    = "Las bombas grandes del acoplamiento detonarán el resto de las bombas del acoplamiento en el nivel de cualquier tamaño. La gama de la ráfaga es idéntica a las bombas grandes.";

    spanishStrings[ iceTile  ]          = "AZULEJO DEL HIELO";
    spanishStrings[ iceTileDesc ]       = "Los azulejos del hielo hacen a jugador resbalar hacia el azulejo siguiente en la dirección que están caminando. Se detiene brevemente el resbalar cuando ocurre la detonación.";
    spanishStrings[ crackedTile ]       = "AZULEJO AGRIETADO";
    spanishStrings[ crackedTileDesc ]   = "Los azulejos agrietados se derrumbarán tan pronto como el jugador camine de ellos. No detonan bombas circundantes.";
    spanishStrings[ rivetedTile ]       = "AZULEJO CLAVADO";
    spanishStrings[ rivetedTileDesc ]   = "Los azulejos clavados no se pueden destruir por explosiones. Utilice estos azulejos para detonar con seguridad bombas medias y grandes.";

    spanishStrings[ swellBomb       ]   = "BOMBA DE LA INFLAMACIÓN";
    spanishStrings[ swellBombDesc   ]   = "Hinche las bombas completan un ciclo entre el medio pequeño y las bombas grandes. Se detiene brevemente la hinchazón cuando ocurre la detonación.";
    // Id 36 again has the same text as in the other four tables.
    spanishStrings[ teleporter      ]   = "TELEPORTER";
    spanishStrings[ teleporterDesc  ]   = "Teleporters transportará inmediatamente Bombtek a un teleporter aleatoriamente seleccionado dentro del nivel si existe uno.";
    spanishStrings[ blankTile       ]   = "AZULEJO EN BLANCO";
    spanishStrings[ blankTileDesc   ]   = "Los azulejos en blanco se pueden destruir por las bombas vecinas.";
    spanishStrings[ slottedBomb       ]   = "BOMBA RANURADA";
    spanishStrings[ slottedBombDesc   ]   = "Las bombas ranuradas permiten que el jugador mueva la bomba a lo largo de ranuras proporcionadas en los azulejos. El jugador puede elegir al movimiento o encender una bomba ranurada.";

    spanishStrings[ blastZone    ]      = "ZONA DE LA RÁFAGA";
    spanishStrings[ newGame      ]      = "NUEVO JUEGO";
    spanishStrings[ continueGame ]      = "CONTINÚE";
    spanishStrings[ help         ]      = "AYUDA";
    spanishStrings[ about        ]      = "SOBRE";
    spanishStrings[ soundOn      ]      = "SONIDO ENCENDIDO";
    spanishStrings[ soundOff     ]      = "SONIDO APAGADO";
    // These are the Spanish slots 49 and 50, written by number.
    spanishStrings[ 49           ]      = "VIBRE ENCENDIDO";
    spanishStrings[ 50           ]      = "VIBRE APAGADO";
    spanishStrings[ highScores   ]      = "CUENTAS ALTAS";
    spanishStrings[ languageMenu ]      = "LENGUA";
    spanishStrings[ quit         ]      = "PARADO";
    spanishStrings[ loading      ]      = "Cargamento";
    spanishStrings[ copyright    ]      = "Kestrel Studios 2007 del copyright de Bombtek.";
    spanishStrings[ moreInfo     ]      = "Para más información sobre Bombtek y otros grandes juegos, vaya a kestrelstudios.example";
    spanishStrings[ ready        ]      = "LISTO";
    spanishStrings[ finished     ]      = "ACABADO!";
    spanishStrings[ finishedDesc ]      ="Usted ha dirigido el bombtek con seguridad abajo de torre de la ráfaga apenas en hora de prevenir el Bomblord malvado de la humanidad que destruía.";
    spanishStrings[ finishedDesc2]      ="Se han destruido todas las bombas y el Bomblord malvado finalmente se ha traído a la justicia. El mundo es de nuevo seguro. Para ahora...";
    spanishStrings[ visitSite    ]      = "Visita kestrelstudios.example para juegos mayores.";
    spanishStrings[ cameraControl ]     = "CÁMARA FOTOGRÁFICA";
    spanishStrings[ cameraControlDesc ] = "Usted puede utilizar la cámara fotográfica para visión áreas no-visibles de un nivel por ' 1 acuciante ' y de la cámara fotográfica móvil en todas las direcciones.";
    spanishStrings[ levelComplete ]     = "COMPLETO!";
    spanishStrings[ newTile      ]      = "AZULEJO NUEVO";
    spanishStrings[ gameTip      ]      = "INDIRECTA";
    spanishStrings[ zoneLabel    ]      = "ZONA";
    spanishStrings[ levelLabel   ]      = "NIVEL";
    spanishStrings[ livesLabel   ]      = "VIDAS";
    spanishStrings[ scoreLabel   ]      = "CUENTA";
    spanishStrings[ aimDesc      ]      = "La puntería del bombtek es simple. Detone todas las bombas en el nivel sin destruir el área que usted está estando parado encendido.";
    spanishStrings[ controlsLabel]      = "CONTROLES:";
    spanishStrings[ controlCamera     ] = "1 - Modo de la cámara fotográfica";
    // The Spanish control lines keep the same digits as the other tables.
    spanishStrings[ controlUp         ] = "ENCIMA DE, 2 - Camine Para arriba";
    spanishStrings[ controlDown       ] = "ABAJO, 8 - Camine Abajo";
    spanishStrings[ controlLeft       ] = "IZQUIERDO, 4 - La Caminata Se fue";
    spanishStrings[ controlRight      ] = "LA DERECHA, 6 - La Derecha De la Caminata";
    spanishStrings[ controlCenter     ] = "CENTRO, 5 - Bomba Ligera Del Fusible/Del Movimiento";
    spanishStrings[ tileTypesLabel    ] = "TIPOS DEL AZULEJO:";
    // This is the final assignment of initStrings. Each block makes 81 assignments: slot 0, ids 1
    // to 48, the literal 49 and 50, and ids 51 to 80. The five blocks therefore set 405 slots in
    // all.
    spanishStrings[ bombTypesLabel    ] = "TIPOS DE LA BOMBA:";


}
}
