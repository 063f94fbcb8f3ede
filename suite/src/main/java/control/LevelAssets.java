package control;

/**
 * The level art: the resources listed in the level list table.
 */
public final class LevelAssets
{
	public static void load()
	{
		GameControl.loadLevelList();
	}

	public static void unload()
	{
		Util.release(628884348);
	}
}
