/**
 * Where SoundPlayer finds the game's activity: the main canvas `a`, whose class loads the sound
 * resources and whose loadingStep() advances the loading progress.
 */
public final class AppContext {
	public static a activity;
}
