/*
 * Scripts two baskets through Court: a full first nitroGauges entry and a fire press near centre
 * court must give state 8 with animating set, and then a point. A held and released fire then
 * gives a jump shot worth two, and side 1 inbounds from its slot 1 to slot 0 while the guard
 * defends.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A full meter starts the gamebreaker at centre court; a long shot counts 2; then the other side inbounds. */
public class BasketTest {
    @Test
    public void gamebreakerThenLongTwoThenOpponentsInbound() throws Exception {
        final Court c = Court.start();
        final Emulator game = c.game;
        game.press(Emulator.FIRE);
        c.untilPlayerHasBall();
        final Object guard = c.player();
        // Every later randomBelow(n) returns 99 % n, for example 99 when n is 100, until
        // naturalDice.
        c.die(99); // no steal or block by chance
        // Written under the same lock that Court.until reads under, so no game step sees the
        // change halfway.
        synchronized (game.lock()) {
            ((int[]) game.get("unnamed.RaceGame", "nitroGauges"))[0] = 50000; // the meter is full
        }
        // Within 98304, which is 1.5 in 16.16, of the point 0, 0.
        c.steer(0, 0, 98304);
        game.press(Emulator.FIRE);
        c.until("the gamebreaker", new Emulator.Check() {
            public boolean holds() throws Exception {
                return Court.get(guard, "state") == 8 && (Boolean) game.get("unnamed.RaceGame", "animating");
            }
        });
        assertEquals("the meter is spent", 0, ((int[]) game.get("unnamed.RaceGame", "nitroGauges"))[0]);
        // 65536 is 1.0, so the boost must exceed its unit value.
        assertTrue("the side is boosting", ((int[]) game.get("unnamed.RaceGame", "boostGauges"))[0] > 65536);
        c.until("its point and the move's end", new Emulator.Check() {
            public boolean holds() throws Exception {
                return c.score()[0] >= 1 && Court.get(guard, "state") <= 1 && !(Boolean) game.get("unnamed.RaceGame", "animating");
            }
        });
        assertEquals("one point", 1, c.score()[0]);
        c.untilPlayerHasBall();
        assertSame(guard, c.selected());

        // Kept so the check at the end counts only this shot's points.
        final int before = c.score()[0];
        game.hold(Emulator.FIRE, true);
        c.until("the jump shot", new Emulator.Check() {
            public boolean holds() throws Exception {
                return Court.get(guard, "state") == 5;
            }
        });
        game.hold(Emulator.FIRE, false);
        c.until("the ball in the air", new Emulator.Check() {
            public boolean holds() throws Exception {
                return c.race("raceState") == 1;
            }
        });
        // The dice change only once raceState is 1, so the rolls before and during the release
        // still give 99 % n.
        c.die(0); // it goes in
        c.until("the basket", new Emulator.Check() {
            public boolean holds() throws Exception {
                return c.race("raceState") == 4;
            }
        });
        // Puts back the Random saved by the first die call, so the inbound runs on normal rolls.
        c.naturalDice();
        assertEquals("two from long range", before + 2, c.score()[0]);
        assertEquals("long-range text", 13, c.race("hintTextId"));

        final Object inbounder = c.car(1, 1), receiver = c.car(1, 0);
        c.until("their inbounder to take the ball", new Emulator.Check() {
            public boolean holds() throws Exception {
                return c.selected() == inbounder && c.race("currentSide") == 1;
            }
        });
        c.until("the pass in", new Emulator.Check() {
            public boolean holds() throws Exception {
                return c.selected() == receiver && c.race("raceState") == -1 && Court.get(receiver, "mode") == 0;
            }
        });
        assertEquals("we defend", 1, Court.get(guard, "mode"));
        assertEquals("no points for them", 0, c.score()[1]);
    }
}
