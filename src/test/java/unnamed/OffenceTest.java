/*
 * Plays one possession on a started court using key presses and holds, polling the players' and
 * RaceGame's fields: the inbound pass, a run up, a double right tap for a crossover, a tap pass to
 * a teammate, and a held-fire dunk released once the meter reaches 60. Each step waits for the
 * state it expects before the next input, because the game thread moves the players in its own
 * time.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Tip-off and offence: inbound pass, arrows, crossover, tap pass, the timed dunk. */
public class OffenceTest {
    @Test
    public void inboundMoveCrossoverPassAndPerfectDunk() throws Exception {
        final Court c = Court.start();
        final Emulator game = c.game;
        final Object guard = c.car(0, 0);
        assertEquals("the inbounder holds the ball", 3, Court.get(c.selected(), "mode"));
        game.press(Emulator.FIRE);
        c.untilPlayerHasBall();
        assertSame(guard, c.player());
        pushApart(c);
        c.die(99); // no steal, block or dunk miss by chance; crossovers pick their second move

        // Up lowers z; the guard must end more than 65536 below the start and be in state 1 before
        // the key is let go.
        final int z0 = Court.at(guard, "z");
        game.hold(Emulator.UP, true);
        c.until("the guard to run up", new Emulator.Check() {
            public boolean holds() throws Exception {
                return Court.at(guard, "z") < z0 - 65536 && Court.get(guard, "state") == 1;
            }
        });
        game.hold(Emulator.UP, false);

        final int x0 = Court.at(guard, "x");
        // Each press sleeps 120 ms afterwards, so the two rights land about a quarter second
        // apart.
        game.press(Emulator.RIGHT);
        game.press(Emulator.RIGHT);
        c.until("the crossover", new Emulator.Check() {
            public boolean holds() throws Exception {
                return Court.get(guard, "state") == 12 && c.race("statusTextId") == 120;
            }
        });
        c.until("the crossover to end ahead", new Emulator.Check() {
            public boolean holds() throws Exception {
                // The crossover counts as over once the state is back at 1 or below and x has
                // grown by more than 60000 from its start.
                return Court.get(guard, "state") <= 1 && Court.at(guard, "x") > x0 + 60000;
            }
        });
        assertSame("still his ball", guard, c.selected());

        // The teammate is looked up before the pass so the check after the catch can compare
        // identity.
        final Object mate = c.car(0, c.race("selectedSlot"));
        game.press(Emulator.FIRE);
        c.until("the pass", new Emulator.Check() {
            public boolean holds() throws Exception {
                return c.race("raceState") == 0 && c.selected() == null;
            }
        });
        c.untilPlayerHasBall();
        assertSame("the teammate caught it and is controlled", mate, c.player());

        c.place(mate, 140, 10); // carried to the basket: the defence never lets him walk in
        // Fire is held so that brakeProgress can climb; letting go at 60 or more is the timing the
        // perfect-dunk assertions below expect.
        game.hold(Emulator.FIRE, true);
        c.until("the dunk meter at 60", new Emulator.Check() {
            public boolean holds() throws Exception {
                return Court.get(mate, "state") == 6 && c.race("brakeProgress") >= 60;
            }
        });
        game.hold(Emulator.FIRE, false);
        c.until("the perfect dunk", new Emulator.Check() {
            public boolean holds() throws Exception {
                return c.score()[0] >= 1;
            }
        });
        assertEquals("one point", 1, c.score()[0]);
        assertEquals("perfect dunk", 129, c.race("statusTextId"));
        assertTrue("meter banked", ((int[]) game.get("unnamed.RaceGame", "nitroGauges"))[0] >= 20000);
        assertEquals(0, c.score()[1]);
    }

    /** Two teammates set down a quarter apart are pushed apart by the next frame. */
    private static void pushApart(final Court c) throws Exception {
        final Object a = c.car(0, 1), b = c.car(0, 2);
        final int[] time = new int[1];
        // Placement and the gameTime reading share one hold of the lock, so any later gameTime
        // marks a frame run after both players were set down.
        synchronized (c.game.lock()) {
            c.place(a, 0, -80);
            c.place(b, 4, -80);
            time[0] = c.race("gameTime");
        }
        c.until("the next frame", new Emulator.Check() {
            public boolean holds() throws Exception {
                return c.race("gameTime") > time[0];
            }
        });
        synchronized (c.game.lock()) {
            assertTrue("no longer overlapping", DefenceTest.distanceSq(a, b) > 40000);
        }
    }
}
