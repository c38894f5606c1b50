/*
 * Holds the game's shared state as static fields: UI strings in five languages, a table of
 * six-value sprite rows, slots for loaded images and frame lists, and the player's settings and
 * scores. Each localized array is read by the language byte, so its entry order must follow
 * languageCodes. load and save copy the settings to and from a fixed 31-byte layout, with readInt
 * and writeInt handling the four-byte big-endian integers. reset clears scores and progress.
 * clearScreen passes a colour to the drawing helper and then sets a full-screen clip.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Declared final so it cannot be subclassed; every member is static, so all callers share one set
 * of values.
 */
public final class GameSettings {

	/**
	 * Sizes the images array; an image index passed to loadImage must be below this value to fit
	 * in images.
	 */
	private static final byte IMG_COUNT = 21;

	/**
	 * A code's position here is its language index. Every localized array below lists its five
	 * entries in the same order, so entry n of any of them belongs to languageCodes[n], and adding
	 * a language means adding an entry to every array.
	 */
	public static final String[] languageCodes = {
		"en",
		"fr",
		"de",
		"it",
		"es"
	};

	/**
	 * Its length is the upper bound load uses to decide whether a stored language index is in
	 * range.
	 */
	public static final String[] languageNames = {
		"English",
		"Français",
		"Deutsch",
		"Italiano",
		"Español"
	};

	public static final String[] helpLabels = {
		"Help",
		"Aide",
		"Hilfe",
		"Aiuto",
		"Ayuda"
	};

	/**
	 * Some languages share the same text (English and French here), but each still needs its own
	 * slot so indices stay aligned.
	 */
	public static final String[] highScoresLabels = {
		"HighScores",
		"HighScores",
		"Highscores",
		"Punteggi massimi",
		"Puntuación máxima"
	};

	public static final String[] playLabels = {
		"Play",
		"Jouer",
		"Spielen",
		"Gioca",
		"Juegar"
	};

	public static final String[] pauseLabels = {
		"Pause",
		"Pause",
		"Pause",
		"Pausa",
		"Pausa"
	};

	public static final String[] quitLabels = {
		"Quit",
		"Quitter",
		"Beenden",
		"Esci",
		"Abandonar"
	};

	/**
	 * Unlike the public arrays, this one and the yes, no, ok and cancel arrays are private and not
	 * final, so only code inside this class can read or replace them.
	 */
	private static String[] backLabels = {
		"Back",
		"Retour",
		"Zurück",
		"Indietro",
		"Atrás"
	};

	public static final String[] pleaseWaitMessages = {
		"Please wait",
		"Veuillez patienter...",
		"Bitte warten...",
		"Attendere prego...",
		"Por favor, espere..."
	};

	public static final String[] lowMemoryMessages = {
		"Free some memory!",
		"Libérez de la mémoire!",
		"Sorgen Sie für mehr Speicherplatz!",
		"E'necessario maggior spazio di memoria!",
		"¡Libera algo de memoria!"
	};

	private static String[] yesLabels = {
		"Yes",
		"Oui",
		"Ja",
		"Si",
		"Sí"
	};

	private static String[] noLabels = {
		"No",
		"Non",
		"Nein",
		"No",
		"No"
	};

	private static String[] okLabels = {
		"Ok",
		"Ok",
		"Ok",
		"Ok",
		"Ok"
	};

	private static String[] cancelLabels = {
		"Cancel",
		"Annuler",
		"Abbrechen",
		"Annulla",
		"Cancelar"
	};

	public static final String[] soundLabels = {
		"Sound",
		"Son",
		"Sound",
		"Audio",
		"Sonido"
	};

	public static final String[] optionsLabels = {
		"Options",
		"Options",
		"Optionen",
		"Opzioni",
		"Opciones"
	};

	public static final String[] vibrateLabels = {
		"Vibrate",
		"Vibreur",
		"Vibration",
		"Vibratore",
		"Vibrar"
	};

	public static final String[] resetGameLabels = {
		"Reset Game",
		"Réinitialiser",
		"Zurücksetzen",
		"Ripristina",
		"Restablecer juego"
	};

	public static final String[] offLabels = {
		"Off",
		"Désactivé",
		"Aus",
		"Disattivato",
		"Desactivado"
	};

	public static final String[] lowLabels = {
		"Low",
		"Bas",
		"Leise",
		"Basso",
		"Bajo"
	};

	public static final String[] normalLabels = {
		"Normal",
		"Normal",
		"Normal",
		"Normale",
		"Normal"
	};

	public static final String[] onLabels = {
		"On",
		"Activé",
		"Ein",
		"Attivato",
		"Activado"
	};

	public static final String[] quitPrompts = {
		"Do you want to quit?",
		"Voulez-vous quitter?",
		"Möchten Sie das Spiel beenden?",
		"Preferisci terminare il gioco?",
		"¿Quieres abandonar?"
	};

	public static final String[] newGameLabels = {
		"New game",
		"Nouveau jeu",
		"Neues Spiel",
		"Nuova partita",
		"Partida nueva"
	};

	public static final String[] savedGameLabels = {
		"Saved game",
		"Continuer la partie",
		"Spiel laden",
		"Partita salvata",
		"Continuar partida"
	};

	public static final String[] autoFireLabels = {
		"Auto-Fire",
		"Tir automatique",
		"Autofeuer",
		"Fuoco automatico",
		"Autodisparo"
	};

	public static final String[] deleteSavesPrompts = {
		"Do you really want to delete all your saves?",
		"Voulez-vous vraiment effacer toutes vos sauvegardes?",
		"Möchtest du wirklich alle gespeicherten Spiele löschen?",
		"Eliminare tutti i dati salvati?",
		"¿Estás seguro que quieres borrar todos los datos?"
	};

	/**
	 * Each entry packs a whole help screen into one string, with '~', '^' and '=' characters in
	 * the same pattern in every language; a translation edit should keep that pattern so all
	 * languages lay out alike.
	 */
	public static final String[] storyTexts = {
		"~Story Introduction==As a space garbage man, you have to eliminate the alien Krystaloids which generate asteroids and disrupt space journeys.=Once the Krystaloid is destroyed, you will need to destroy all remaining asteroids to access the next level.=You can shoot, put bombs, and teleport.==~Bonus List==^Bomb=^Teleport=^Shield=^Life=^Points=^New gun==~Controls==4/6: rotate the ship=2: accelerate the ship=*: teleport=0/5: shoot=#: set the bomb=9: toggle small map",
		"~Introduction==En tant qu'éboueur spatial, vous devez éliminer les Krystaloids extra-terrestres qui génèrent des astéroïdes et perturbent les voyages spatiaux.=Détruisez ensuite les astéroïdes restants pour accéder au niveau suivant.=Vous pouvez tirer, poser des bombes et vous téléporter.==~Bonus==^Bombe=^Téléportation=^Bouclier=^Vie=^Points=^Nouvelle arme==~Contrôles==4/6: changer de direction=2: accélérer le vaisseau=*: téléporte le vaisseau=0/5: tir=#: dépose une bombe=9: affiche ou cache la carte",
		"~Einführung==Als Weltraummüllmann ist es deine Aufgabe, die Krystaloids, die Asteroiden erzeugen und Weltraumreisen behindern, zu zerstören.=Sobald du den Krystaloid zerstört hast, musst du alle verbliebenen Asteroiden beseitigen, um zum nächsten Level zu gelangen.=Du kannst schießen, Bomben platzieren und dich teleportieren.==~Bonus-Liste==^Bombe=^Teleport=^Schild=^Leben=^Punkte=^Neue Waffe==~Steuerung==4/6: Schiff drehen=2: Schiff beschleunigen=*: Teleport durchführen=0/5: Schießen=#: Bombe legen=9: Minikarte anzeigen",
		"~Introduzione== Sei uno spazzino spaziale, incaricato di eliminare gli alieni Krystaloid, che infestano lo spazio generando asteroidi e interferendo coi viaggi interstellari.=Dopo aver distrutto i Krystaloid, per poter accedere al livello successivo dovrai eliminare tutti gli asteroidi rimasti.=Puoi sparare, piazzare bombe e teletrasportarti. ==~Bonus==^Bomba=^Teletrasporto=^Scudo=^Vita=^Punti=^Nuova arma==~Controlli==4/6: ruota la nave=2: accelera=*: esegui teletrasporto=0/5: spara=#: piazza una bomba=9: attiva/disattiva la mappa",
		"~Introducción==Como basurero espacial, tienes que eliminar los kristaloides alienígenas que generan los asteroides y que entorpecen los viajes espaciales.=Cuando destruyas un kristaloide, tendrás que destruir los asteroides que quedan para acceder al siguiente nivel.= Puedes disparar, poner bombas y teletransportarte.==~Lista de bonus.==^Bomba=^Teleportación=^Escudo=^Vida=^Puntos=^Nueva arma==~Controles==4/6: girar la nave =2: acelerar la nave=*: teletransportarse =0/5: disparar=#: poner una bomba=9: activar el minimapa"
	};

	public static final String[] timeBonusLabels = {
		"Time bonus",
		"Bonus temps",
		"Zeitbonus",
		"Tempo bonus",
		"Bonus de tiempo"
	};

	public static final String[] languageLabels = {
		"Language",
		"Langue",
		"Sprache",
		"Lingua",
		"Idioma"
	};

	public static final String[] mainMenuPrompts = {
		"Do you want to go back to the main menu?",
		"Voulez-vous revenir au menu principal?",
		"Möchtest du zurück ins Hauptmenü?",
		"Tornare al menu principale?",
		"¿Quieres volver al menú principal?"
	};

	/**
	 * Each row holds six short values, and rows sit in runs that share the same first value. The
	 * runs appear in this order: 0, 1, 2, 7, 8, 9, 10, 13, 18, 19, 11, 12.
	 */
	public static final short[][] spriteFrames = {
		{0, 0, 0, 78, 97, 0},
		{0, 0, 97, 78, 97, 0},
		{0, 78, 0, 78, 97, 0},
		{0, 0, 194, 78, 97, 0},
		{0, 78, 97, 78, 97, 0},
		{0, 156, 0, 78, 97, 0},
		{0, 78, 194, 78, 97, 0},
		{0, 156, 97, 78, 97, 0},
		{0, 0, 291, 39, 49, 0},
		{0, 39, 291, 39, 49, 0},
		{0, 78, 291, 39, 49, 0},
		{0, 156, 194, 39, 49, 0},
		{0, 117, 291, 39, 49, 0},
		{0, 156, 243, 39, 49, 0},
		{0, 195, 194, 39, 49, 0},
		{0, 156, 292, 39, 49, 0},
		{0, 195, 243, 20, 25, 0},
		{0, 195, 268, 20, 25, 0},
		{0, 215, 243, 20, 25, 0},
		{0, 195, 293, 20, 25, 0},
		{0, 215, 268, 20, 25, 0},
		{0, 195, 318, 20, 25, 0},
		{0, 215, 293, 20, 25, 0},
		{0, 215, 318, 20, 25, 0},

		{1, 0, 0, 67, 69, 0},
		{1, 0, 69, 67, 69, 0},
		{1, 67, 0, 67, 69, 0},
		{1, 0, 138, 67, 69, 0},
		{1, 67, 69, 67, 69, 0},
		{1, 134, 0, 67, 69, 0},
		{1, 67, 138, 67, 69, 0},
		{1, 134, 69, 67, 69, 0},
		{1, 0, 207, 34, 35, 0},
		{1, 34, 207, 34, 35, 0},
		{1, 134, 138, 34, 35, 0},
		{1, 68, 207, 34, 35, 0},
		{1, 134, 173, 34, 35, 0},
		{1, 168, 138, 34, 35, 0},
		{1, 102, 208, 34, 35, 0},
		{1, 168, 173, 34, 35, 0},
		{1, 136, 208, 17, 18, 0},
		{1, 153, 208, 17, 18, 0},
		{1, 136, 226, 17, 18, 0},
		{1, 153, 226, 17, 18, 0},
		{1, 170, 208, 17, 18, 0},
		{1, 170, 226, 17, 18, 0},
		{1, 187, 208, 17, 18, 0},
		{1, 187, 226, 17, 18, 0},

		{2, 0, 0, 86, 73, 0},
		{2, 0, 73, 86, 73, 0},
		{2, 86, 0, 86, 73, 0},
		{2, 0, 146, 86, 73, 0},
		{2, 86, 73, 86, 73, 0},
		{2, 172, 0, 86, 73, 0},
		{2, 86, 146, 86, 73, 0},
		{2, 172, 73, 86, 73, 0},

		{2, 0, 219, 43, 36, 0},
		{2, 43, 219, 43, 36, 0},
		{2, 86, 219, 43, 36, 0},
		{2, 172, 146, 43, 36, 0},
		{2, 129, 219, 43, 36, 0},
		{2, 172, 182, 43, 36, 0},
		{2, 215, 146, 43, 36, 0},
		{2, 215, 182, 43, 36, 0},
		{2, 172, 218, 22, 19, 0},
		{2, 194, 218, 22, 19, 0},
		{2, 172, 237, 22, 19, 0},
		{2, 194, 237, 22, 19, 0},
		{2, 216, 218, 22, 19, 0},
		{2, 216, 237, 22, 19, 0},
		{2, 238, 218, 22, 19, 0},
		{2, 238, 237, 22, 19, 0},

		{7, 0, 0, 23, 23, 0},
		{7, 0, 23, 23, 23, 0},
		{7, 23, 0, 23, 23, 0},
		{7, 0, 46, 23, 23, 0},
		{7, 23, 23, 23, 23, 0},
		{7, 0, 69, 23, 23, 0},
		{7, 23, 46, 23, 23, 0},
		{7, 0, 92, 23, 23, 0},
		{7, 23, 69, 23, 23, 0},
		{7, 0, 115, 23, 23, 0},
		{7, 23, 92, 23, 23, 0},
		{7, 0, 138, 23, 23, 0},
		{7, 23, 115, 23, 23, 0},
		{7, 23, 138, 23, 23, 0},

		{8, 0, 0, 120, 120, 0},
		{8, 0, 120, 120, 120, 0},
		{8, 0, 240, 120, 120, 0},

		{9, 0, 0, 77, 75, 0},
		{9, 0, 75, 77, 75, 0},
		{9, 77, 0, 77, 75, 0},
		{9, 77, 75, 77, 75, 0},
		{9, 154, 0, 77, 75, 0},
		{9, 154, 75, 77, 75, 0},
		{9, 231, 0, 43, 47, 0},
		{9, 231, 47, 43, 47, 0},
		{9, 274, 0, 43, 47, 0},
		{9, 231, 94, 43, 47, 0},
		{9, 274, 47, 43, 47, 0},
		{9, 274, 94, 43, 47, 0},

		{10, 0, 0, 103, 104, 0},
		{10, 0, 104, 103, 104, 0},
		{10, 103, 0, 103, 104, 0},
		{10, 0, 208, 103, 104, 0},
		{10, 103, 104, 103, 104, 0},
		{10, 103, 208, 103, 104, 0},

		{13, 114, 38, 15, 38, 0},
		{13, 114, 76, 15, 38, 0},
		{13, 129, 38, 15, 38, 0},
		{13, 0, 0, 38, 38, 0},
		{13, 0, 38, 38, 38, 0},
		{13, 38, 0, 38, 38, 0},
		{13, 76, 114, 38, 15, 0},
		{13, 114, 114, 38, 15, 0},
		{13, 76, 129, 38, 15, 0},
		{13, 0, 76, 38, 38, 0},
		{13, 38, 38, 38, 38, 0},
		{13, 76, 0, 38, 38, 0},
		{13, 129, 76, 15, 38, 0},
		{13, 144, 38, 15, 38, 0},
		{13, 144, 76, 15, 38, 0},
		{13, 0, 114, 38, 38, 0},
		{13, 38, 76, 38, 38, 0},
		{13, 76, 38, 38, 38, 0},
		{13, 114, 129, 38, 15, 0},
		{13, 76, 144, 38, 15, 0},
		{13, 114, 144, 38, 15, 0},
		{13, 114, 0, 38, 38, 0},
		{13, 38, 114, 38, 38, 0},
		{13, 76, 76, 38, 38, 0},

		{18, 0, 87, 9, 9, 0},
		{18, 9, 87, 9, 9, 0},
		{18, 0, 75, 12, 12, 0},
		{18, 12, 75, 12, 12, 0},
		{18, 0, 0, 25, 25, 0},
		{18, 0, 25, 25, 25, 0},
		{18, 0, 50, 25, 25, 0},

		{19, 0, 0, 38, 38, 0},
		{19, 0, 38, 38, 38, 0},
		{19, 38, 0, 38, 38, 0},
		{19, 0, 76, 38, 38, 0},
		{19, 38, 38, 38, 38, 0},
		{19, 0, 114, 38, 38, 0},
		{19, 38, 76, 38, 38, 0},
		{19, 38, 114, 38, 38, 0},

		{11, 42, 34, 10, 8, 0},
		{11, 42, 42, 10, 8, 0},
		{11, 42, 50, 10, 8, 0},
		{11, 52, 34, 10, 8, 0},
		{11, 52, 42, 10, 8, 0},
		{11, 42, 58, 10, 8, 0},
		{11, 52, 50, 10, 8, 0},
		{11, 42, 66, 10, 8, 0},
		{11, 52, 58, 10, 8, 0},
		{11, 52, 66, 10, 8, 0},
		{11, 0, 0, 21, 17, 0},
		{11, 0, 17, 21, 17, 0},
		{11, 21, 0, 21, 17, 0},
		{11, 0, 34, 21, 17, 0},
		{11, 21, 17, 21, 17, 0},
		{11, 42, 0, 21, 17, 0},
		{11, 0, 51, 21, 17, 0},
		{11, 21, 34, 21, 17, 0},
		{11, 42, 17, 21, 17, 0},
		{11, 21, 51, 21, 17, 0},

		{12, 111, 0, 143, 19, 0},
		{12, 0, 0, 111, 46, 0},
		{12, 212, 19, 16, 16, 0},
		{12, 228, 19, 16, 16, 0},
		{12, 212, 35, 7, 8, 0},
		{12, 111, 19, 101, 19, 0},
		{12, 111, 38, 46, 7, 0},
		{12, 244, 19, 16, 16, 0},
		{12, 157, 38, 22, 8, 0}
	};

	/**
	 * Number of rows in spriteData; each row is left null here and gets its bytes elsewhere.
	 */
	private static final byte JHEIMG_COUNT = 22;

	/**
	 * Number of high-score slots. It sizes highScores and bounds the load and save loops, and each
	 * slot takes four bytes starting at offset 3. The later fixed offsets 15, 19, 23 and 27 assume
	 * exactly three slots (3 + 3 * 4 = 15), so changing this count means moving those offsets too.
	 */
	private static final byte HIGH_SCORE_COUNT = 3;

	// Images
	public static Image[] images = new Image[IMG_COUNT];
	/**
	 * Sized on its own, not from IMG_COUNT; nothing in this class writes to it.
	 */
	public static int[] imageUses = new int[197];

	/**
	 * Only the outer array is allocated, so each row stays null until it is assigned.
	 */
	public static byte spriteData[][] = new byte[JHEIMG_COUNT][];

	/**
	 * Starts at the first map index.
	 */
	public static int currentMap = 0;

	public static int scoreLabel, smallDigits[];
	public static int[] bigDigits;

	public static int[] bigAsteroidA, mediumAsteroidA,
		smallAsteroidA, bigAsteroidB, mediumAsteroidB, smallAsteroidB, bigAsteroidC, mediumAsteroidC;

	public static int[] smallAsteroidC, bombFrames, bombBonusFrames, pointsBonusFrames,
		shieldBonusFrames, teleportBonusFrames, lifeBonusFrames, gunBonusFrames;

	public static int completedLabel;

	public static int[] krystaloidFrames, explosionFrames, sparkFrames, smallExplosionFrames;

	public static int gameOverLabel, bombIcon, teleportIcon, levelLabel;

	public static int energyLabel;

	public static int[][] flameFrames;

	public static int[][] shotFrames;

	public static int[] shipFrames;

	public static int livesIcon;

	public static int[] backgroundTiles, backgroundLayout;

	public static int backgroundTile, minimapCell;

	public static int[] ringImages;

	/**
	 * Set in the static block to the medium plain system font.
	 */
	public static Font defaultFont;
	// Game settings
	public static boolean soundOn;
	/**
	 * Stored as a single byte at offset 1 of the save buffer.
	 */
	public static byte soundVolume;
	/**
	 * Saved as 1 or 0, and read back as true for any nonzero byte.
	 */
	public static boolean vibrateOn;
	/**
	 * Kept across save and load, and zeroed by reset.
	 */
	public static int[] highScores = new int[HIGH_SCORE_COUNT];
	public static int savedScore;
	/**
	 * Starts at 1 so a fresh game never reports level 0; load and reset keep that rule.
	 */
	public static int level = 1;
	public static boolean autoFire;
	/**
	 * Index into languageCodes and every localized array. A stored value beyond the last language
	 * is only flagged by load, not corrected.
	 */
	public static byte language;
	public static int nextLifeScore;
	/**
	 * Raised by load when the stored language index is out of range and MainCanvas.detectLocale()
	 * returns false.
	 */
	public static boolean languageInvalid;
	public static boolean continueGame;

	/**
	 * Asks Draw to load image i and hands back the same index, so a single expression can load an
	 * image and keep its index in a field.
	 */
	public static int loadImage(int i) {
		Draw.loadImage(i);
		return i;
	}

	static {
		// Fetches the small and large system fonts without keeping them; only the medium font is
		// stored as defaultFont.
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		// Starts false, the same as a boolean field's default.
		continueGame = false;
	}

	/**
	 * Writes the value big-endian into four bytes starting at startPos. For example, 300
	 * (0x0000012C) becomes 0, 0, 1, 44. The buffer needs startPos + 4 bytes, or arraycopy throws.
	 */
	private static void writeInt(
		final int valueToWrite,
		final byte[] dataArray,
		final int startPos) {

		final byte[] intBytes = new byte[4];
		// Casting to byte keeps only the low eight bits, so the top byte needs no mask even for
		// negative values.
		intBytes[0] = (byte) (valueToWrite >> 24);
		intBytes[1] = (byte) (valueToWrite >> 16 & 0xff);
		intBytes[2] = (byte) (valueToWrite >> 8 & 0xff);
		intBytes[3] = (byte) (valueToWrite & 0xff);

		System.arraycopy(intBytes, 0, dataArray, startPos, 4);
	}

	/**
	 * Rebuilds a big-endian int from four bytes at startPos. With bytes 0, 0, 1, 44 it returns 1
	 * << 8 | 44 = 300.
	 */
	public static int readInt(final byte[] dataArray, final int startPos) {
		final byte[] intBytes = new byte[4];
		System.arraycopy(dataArray, startPos, intBytes, 0, 4);

		// Masking with 0xff stops sign extension. Without it, a byte of 0xFF would widen to -1 and
		// set every higher bit of the result.
		int readInt = intBytes[3] & 0xff;
		readInt |= (intBytes[2] & 0xff) << 8;
		readInt |= (intBytes[1] & 0xff) << 16;
		readInt |= (intBytes[0] & 0xff) << 24;

		return readInt;
	}

	/**
	 * Expects at least 31 bytes. The layout is: language at offset 0, sound volume at 1, vibrate
	 * at 2, three high scores at 3, 7 and 11, saved score at 15, level at 19, auto-fire at 23 and
	 * next-life score at 27. It must mirror save exactly.
	 */
	public static void load(final byte saveData[]) {
		GameSettings.language = saveData[0];
		// The locale check runs only when the stored index is out of range, because &&
		// short-circuits. language keeps the stored value either way.
		if (GameSettings.language >= languageNames.length && !MainCanvas.detectLocale()) {
			languageInvalid = true;
		}
		GameSettings.soundVolume = saveData[1];
		GameSettings.vibrateOn = saveData[2] != 0;
		for (int j = 0; j < HIGH_SCORE_COUNT; ++j) {
			// Slot j starts at 3 + 4j, so the offsets are 3, 7 and 11.
			highScores[j] = GameSettings.readInt(
				saveData,
				3 + (j << 2)
			);
		}
		GameSettings.savedScore = GameSettings.readInt(saveData, 15);
		GameSettings.level = GameSettings.readInt(saveData, 19);
		// Ensure no-one starts at level 0!
		if (GameSettings.level == 0) {
			GameSettings.level = 1;
		}
		// Only a stored 1 turns auto-fire on; any other value leaves it off.
		GameSettings.autoFire = GameSettings.readInt(saveData, 23) == 1;
		GameSettings.nextLifeScore = GameSettings.readInt(saveData, 27);
	}

	/**
	 * Writes the same 31-byte layout that load reads, so the buffer must be at least 31 bytes
	 * long. soundOn and continueGame are not part of the layout.
	 */
	public static void save(byte[] b) {
		// Deals with saving
		b[0] = GameSettings.language;
		b[1] = GameSettings.soundVolume;
		// Booleans become 1 or 0, which load turns back into the same flags.
		b[2] = (byte) (vibrateOn ? 1 : 0);
		for (int j = 0; j < HIGH_SCORE_COUNT; ++j) {
			GameSettings.writeInt(highScores[j], b, 3 + (j << 2));
		}
		GameSettings.writeInt(GameSettings.savedScore, b, 15);
		GameSettings.writeInt(GameSettings.level, b, 19);
		GameSettings.writeInt(GameSettings.autoFire ? 1 : 0, b, 23);
		// Save the score of the next extra life.
		GameSettings.writeInt(GameSettings.nextLifeScore, b, 27);
	}

	/**
	 * Clears only scores and progress. Language, sound, vibrate, auto-fire and nextLifeScore keep
	 * their current values.
	 */
	public static void reset() {
		for (int j = 0; j < HIGH_SCORE_COUNT; ++j) {
			highScores[j] = 0;
		}
		GameSettings.level = 1;
		GameSettings.savedScore = 0;
	}

	/**
	 * Hands the colour components to Draw.paint, then sets the clip to the rectangle from the
	 * origin to MainCanvas.screenWidth by screenHeight, so the painted area does not limit later
	 * drawing.
	 */
	public static void clearScreen(
		final Graphics g,
		final int red,
		final int green,
		final int blue) {
		Draw.paint(g, red, green, blue);
		Draw.setClip(g, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
	}
}
