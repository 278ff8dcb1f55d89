/*
 * Runs one match through Court in three stages. Setting timeLeft to 300 brings a shot clock
 * violation, after which side 1 inbounds. A fire press on defence must hand control to the
 * eligible teammate nearest the carrier, and with the dice at 0, repeated steer-and-fire attempts
 * must end with that teammate holding the ball. After another side-1 inbound, the player jumps
 * against their shot, and their basket must leave our input locked.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Shot clock, defence keys (switch, steal, jump) and the CPU's attack. */
public class DefenceTest {
    @Test
    public void shotClockSwitchStealJumpAndCpuBasket() throws Exception {
        final Court c = Court.start();
        final Emulator game = c.game;
        game.press(Emulator.FIRE);
        c.untilPlayerHasBall();

        c.place(c.player(), 140, 60); // near their inbound corner, so their inbound is short
        c.game.set("unnamed.RaceGame", "timeLeft", 300); // the last moment of the 24 seconds
        c.until("the shot clock violation", new Emulator.Check() {
            public boolean holds() throws Exception {
                // Hint 18 and raceState 5 together mark the violation.
                return c.race("hintTextId") == 18 && c.race("raceState") == 5;
            }
        });
        assertNull("the ball is dropped", c.selected());
        cpuInbound(c);

        final Object[] expected = new Object[2];
        c.until("a teammate nearer their ball than the player", new Emulator.Check() {
            public boolean holds() throws Exception {
                Object carrier = c.selected(), p = c.player();
                expected[0] = p;
                long best = Long.MAX_VALUE;
                for (int k = 0; k < 3; k++) {
                    Object mate = c.car(0, k);
                    long d = distanceSq(mate, carrier);
                    if (Court.get(mate, "state") < 9 && d < best) {
                        best = d;
                        expected[1] = mate;
                    }
                }
                // This is ready only when the nearest teammate below state 9 is not the player,
                // the player's squared distance exceeds 222603 by more than 30000, and the
                // carrier's state is at most 1. expected keeps that poll's player and teammate.
                return expected[1] != p && distanceSq(p, carrier) > 222603 + 30000 && Court.get(carrier, "state") <= 1;
            }
        });
        game.press(Emulator.FIRE);
        c.until("the switch", new Emulator.Check() {
            public boolean holds() throws Exception {
                return c.player() != expected[0];
            }
        });
        assertSame("control moves to the teammate nearest the ball", expected[1], c.player());

        final Object stealer = c.player();
        c.die(0); // a steal in reach comes off; the carrier may still slip out of reach
        // attempt grows on every pass, including the continue below, so at most five passes try a
        // steal before the assertion fails.
        for (int attempt = 0; c.selected() != stealer; attempt++) {
            assertTrue("five steal attempts", attempt < 5);
            // Holds the arrows toward the moving carrier until within 80000, about 1.22 in 16.16.
            c.steer(c.selected(), 0, 0, 80000);
            synchronized (game.lock()) { // the next pass takes the press before anyone moves
                Object carrier = c.selected();
                // A pass with no carrier, a carrier in mode 3, a stealer past state 1 or canTackle
                // false skips the press and both waits.
                if (carrier == null || Court.get(carrier, "mode") == 3 || Court.get(stealer, "state") > 1
                        || !(Boolean) stealer.getClass().getMethod("canTackle", carrier.getClass()).invoke(stealer, carrier)) {
                    continue; // slipped out of reach: steer again
                }
                game.hold(Emulator.FIRE, true);
                game.hold(Emulator.FIRE, false);
            }
            // A press that took goes to state 4 and back, and the loop then checks whether the
            // ball changed hands.
            c.until("the steal move", new Emulator.Check() {
                public boolean holds() throws Exception {
                    return Court.get(stealer, "state") == 4;
                }
            });
            c.until("its end", new Emulator.Check() {
                public boolean holds() throws Exception {
                    return Court.get(stealer, "state") != 4;
                }
            });
        }
        assertEquals("steal text", 16, c.race("hintTextId"));
        c.naturalDice();

        c.game.set("unnamed.RaceGame", "timeLeft", 300);
        cpuInbound(c);
        // Every roll now gives 30 % n until the next die call.
        c.die(30); // none of ours tries a steal on their way up; their carrier heads for our half
        c.until("their attack past centre", new Emulator.Check() {
            public boolean holds() throws Exception {
                Object carrier = c.selected();
                // The carrier is on team 1 with state at most 1 and x below 0, and play is running
                // at raceState -1.
                return carrier != null && Court.get(carrier, "team") == 1 && Court.get(carrier, "state") <= 1
                        && c.race("raceState") == -1 && Court.at(carrier, "x") < 0;
            }
        });
        c.die(99); // nobody blocks by chance
        c.game.set("unnamed.RaceGame", "timeLeft", 1900); // the CPU shoots before the clock runs out
        // Fixed here so the wait follows this unit even if selectedCar changes.
        final Object shooter = c.selected();
        c.until("their shot", new Emulator.Check() {
            public boolean holds() throws Exception {
                return Court.get(shooter, "state") == 5 || Court.get(shooter, "state") == 6;
            }
        });
        // Held so that state 7 is checked on the unit under control at the press.
        final Object jumper = c.player();
        game.press(Emulator.FIRE);
        c.until("the jump", new Emulator.Check() {
            public boolean holds() throws Exception {
                return Court.get(jumper, "state") == 7;
            }
        });
        c.until("their ball in the air, or their dunk", new Emulator.Check() {
            public boolean holds() throws Exception {
                return c.race("raceState") == 1 || c.score()[1] > 0; // a shot near the basket is a dunk
            }
        });
        c.die(0); // it goes in
        c.until("their basket", new Emulator.Check() {
            public boolean holds() throws Exception {
                return c.score()[1] > 0;
            }
        });
        c.naturalDice();
        assertEquals(0, c.score()[0]);
        // Our score stays 0 throughout, and after their basket inputLocked must be set.
        assertTrue("input waits for our inbound", (Boolean) game.get("unnamed.RaceGame", "inputLocked"));
    }

    /** Squared distance between two units as the game measures it (1.0 = 65536). */
    static long distanceSq(Object a, Object b) throws Exception {
        // Positions are 16.16, so the sum of squares is shifted right by 16 to stay 16.16: a gap
        // of 65536 on x alone gives 65536.
        long dx = Court.at(a, "x") - Court.at(b, "x"), dz = Court.at(a, "z") - Court.at(b, "z");
        return (dx * dx + dz * dz) >> 16;
    }

    /** Their slot-1 player takes the dropped ball out and passes it in to slot 0. */
    static void cpuInbound(final Court c) throws Exception {
        final Object inbounder = c.car(1, 1), receiver = c.car(1, 0);
        c.until("their inbounder to take the ball", new Emulator.Check() {
            public boolean holds() throws Exception {
                // The inbound starts once slot 1 is selected with mode 3, and ends when slot 0 is
                // selected in mode 0 with raceState -1.
                return c.selected() == inbounder && Court.get(inbounder, "mode") == 3;
            }
        });
        c.until("their pass in", new Emulator.Check() {
            public boolean holds() throws Exception {
                return c.selected() == receiver && c.race("raceState") == -1 && Court.get(receiver, "mode") == 0;
            }
        });
        // The new carrier must not be the unit the player controls.
        assertNotSame(c.player(), c.selected());
    }
}
