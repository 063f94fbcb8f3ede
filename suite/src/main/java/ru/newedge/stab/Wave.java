package ru.newedge.stab;

/**
 * An enemy wave: a few units of one type coming in one after another from the right. The id
 * (4 to 65, Engine's templates) picks the type, the count and the spacing.
 */
public class Wave
{
    /** Finished (every unit sent), or aborted by Engine. */
    public boolean finished;

    /** Enemy type per wave id, from id 4 on. */
    private static final String TYPES =
        "\6\10\10\7\15\14\6\11\14\6\10\15\11\17\7\10\11\6\6\6\12\11\6\6\13\15\17" // 4-30
        + "\12\13\20\15\7\10\16\11\6\14\16\20\10\16\12\13\17\21\22\16\14\15\20\21" // 31-54
        + "\22\7\16\11\15\20\21\10\6\6\17";                                         // 55-65

    private Engine engine;
    private int id, type, count, gap, sent, timer, start;

    public Wave(Engine engine, int id)
    {
        this.engine = engine;
        this.id = id;
        type = TYPES.charAt(id - 4);
        count = 3 + id % 3;
        gap = 12 + id % 4 * 4;
    }

    /** Starts at the distance startUnits. */
    public void startAt(int startUnits)
    {
        start = startUnits;
        timer = 0;
        sent = 0;
    }

    public void advance()
    {
        if (finished)  return;
        if (--timer > 0)  return;
        timer = gap;
        engine.spawnProjectile(type, 180, 30 + (start + sent * 27) % 90, (id + sent) % 2);
        if (++sent >= count)  finished = true;
    }
}
