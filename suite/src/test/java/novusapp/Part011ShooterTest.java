package novusapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

import phone.Phone;

/** The shooter from the menu: the grid fills, marches and drops; the player moves and fires; bombs fall. */
public class Part011ShooterTest {

    @Test
    public void gridFillsMarchesAndDropsPlayerMovesAndFires() throws Exception {
        Novus.play(0, Novus.SHOOTER);
        Object shooter = Novus.game("shooter");
        Object cells = Phone.get(shooter, "cells");
        assertEquals(1, Phone.get(shooter, "wave"));

        // Out of reach of every bomb at the left edge: the columns never come nearer than x 16.
        Novus.hold(Novus.LEFT);
        assertTrue(Phone.waitFor(() -> (Integer) Phone.get(shooter, "paddleX") == 0));
        Novus.release(Novus.LEFT);

        assertTrue(Phone.waitFor(() -> !(Boolean) Phone.get(shooter, "roundRunning")));
        int filled = 0;
        for (int col = 0; col < 6; col++) {
            for (int row = 0; row < 5; row++) {
                filled += Novus.cell(cells, col, row, 3) == 1 ? 1 : 0;
            }
        }
        assertEquals(30, filled);
        assertTrue(Phone.waitFor(() -> Novus.cell(cells, 5, 4, 0) < 142));
        // The first cell to reach x 16 turns the group: every cell drops 8 px and moves right.
        assertTrue(Phone.waitFor(() -> Novus.cell(cells, 0, 0, 1) == 24 + 8 && Novus.cell(cells, 5, 4, 3) == 2));
        assertEquals(3, Phone.get(shooter, "lives"));

        Object bombs = Phone.get(shooter, "bombs");
        assertTrue(Phone.waitFor(() -> {
            for (int slot = 0; slot < 10; slot++) {
                if (Array.getInt(Array.get(bombs, slot), 0) == 4 && Array.getInt(Array.get(bombs, slot), 2) > 170) {
                    return true;
                }
            }
            return false;
        }));

        Novus.hold(Novus.RIGHT);
        assertTrue(Phone.waitFor(() -> (Integer) Phone.get(shooter, "paddleX") >= 88));
        Novus.release(Novus.RIGHT);
        Novus.hold(Novus.SELECT);
        // The first score seen: more shots may land after it while the key is still held.
        int[] score = new int[1];
        assertTrue(Phone.waitFor(() -> (score[0] = (Integer) Phone.get(shooter, "score")) > 0));
        Novus.release(Novus.SELECT);
        assertEquals(0, score[0] % 15);
        assertFalse(score[0] > 5 * 15);
    }

    @Test
    public void aShotBetweenTwoShipsDestroysOnlyOne() throws Exception {
        Novus.play(0, Novus.SHOOTER);
        Object shooter = Novus.game("shooter");
        Object cells = Phone.get(shooter, "cells");
        assertTrue(Phone.waitFor(() -> !(Boolean) Phone.get(shooter, "roundRunning")));
        // A shot in the last slot, midway between two ships of the bottom row and within reach of both.
        int[] shot = (int[]) Array.get(Phone.get(shooter, "bullets"), 9);
        shot[1] = (Novus.cell(cells, 2, 4, 0) + Novus.cell(cells, 3, 4, 0)) / 2;
        shot[2] = Novus.cell(cells, 2, 4, 1) + 4;
        shot[0] = -8;
        assertTrue(Phone.waitFor(() -> shot[0] == 0));
        assertEquals(5 * 15, Phone.get(shooter, "score"));
    }
}
