package unnamed;

import java.util.Random;

/** Match helpers: start a match from the main menu, read the players, steer, load the dice. */
final class Court {
    final Emulator game;
    private Random natural;

    Court(Emulator game) {
        this.game = game;
    }

    /** Quick game, 4th item "start"; returns once the court is in play. */
    static Court start() throws Exception {
        return new Court(MatchStartTest.startMatch());
    }

    int race(String field) throws Exception {
        return game.getInt("unnamed.RaceGame", field);
    }

    Object car(int side, int slot) throws Exception {
        return ((Object[][]) game.get("unnamed.RaceGame", "cars"))[side][slot];
    }

    Object selected() throws Exception {
        return game.get("unnamed.RaceGame", "selectedCar");
    }

    Object player() throws Exception {
        return game.get("unnamed.RaceGame", "playerCar");
    }

    static int get(Object unit, String field) throws Exception {
        return ((Number) Emulator.member(unit, field)).intValue();
    }

    /** x or z of a unit's position. */
    static int at(Object unit, String axis) throws Exception {
        return get(Emulator.member(unit, "position"), axis);
    }

    /** Sets a unit down at x, z (units of 1/4096 of the court's 1.0) with nowhere further to run. */
    void place(Object unit, int x, int z) throws Exception {
        synchronized (game.lock()) {
            for (String m : new String[] {"moveTo", "setTargetXY"}) {
                unit.getClass().getMethod(m, int.class, int.class).invoke(unit, x << 12, z << 12);
            }
        }
    }

    int[] score() throws Exception {
        return ((int[]) game.get("unnamed.RaceGame", "lapCounts")).clone();
    }

    /** Waits (up to 15 s) for the check, read under the game's lock. */
    void until(String what, final Emulator.Check check) throws Exception {
        Emulator.waitFor(what, 15000, new Emulator.Check() {
            public boolean holds() throws Exception {
                synchronized (game.lock()) {
                    return check.holds();
                }
            }
        });
    }

    /** Waits until the player's side holds the ball in the player's hands, play running. */
    void untilPlayerHasBall() throws Exception {
        until("the player to hold the ball", new Emulator.Check() {
            public boolean holds() throws Exception {
                return selected() != null && selected() == player() && race("raceState") == -1;
            }
        });
    }

    /** Every later roll of the game's dice gives this face (randomBelow(n) = face % n). */
    void die(final int face) throws Exception {
        synchronized (game.lock()) {
            if (natural == null) {
                natural = (Random) game.get("unnamed.ResourceManager", "random");
            }
            game.set("unnamed.ResourceManager", "random", new Random() {
                public int nextInt() {
                    return face;
                }
            });
        }
    }

    void naturalDice() throws Exception {
        if (natural != null) {
            game.set("unnamed.ResourceManager", "random", natural);
        }
    }

    /** Holds the arrows that point the player at the point until within the distance (1.0 = 65536). */
    void steer(int x, int z, int within) throws Exception {
        steer(null, x, z, within);
    }

    /** The same toward a unit that may move (then x and z are ignored). */
    void steer(Object unit, int x, int z, int within) throws Exception {
        int heldX = 0, heldZ = 0;
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            int dx, dz, mask;
            synchronized (game.lock()) {
                dx = (unit == null ? x : at(unit, "x")) - at(player(), "x");
                dz = (unit == null ? z : at(unit, "z")) - at(player(), "z");
                mask = race("steerInputMask");
            }
            // The game can drop held input (RaceGame.resetInput, or a press it ignored): press again.
            if (heldX != 0 && (mask & (heldX < 0 ? 1 : 2)) == 0) {
                heldX = 0;
            }
            if (heldZ != 0 && (mask & (heldZ < 0 ? 4 : 8)) == 0) {
                heldZ = 0;
            }
            boolean there = Math.hypot(dx, dz) < within;
            int wantX = there || Math.abs(dx) < within / 2 ? 0 : Integer.signum(dx);
            int wantZ = there || Math.abs(dz) < within / 2 ? 0 : Integer.signum(dz);
            if (wantX != heldX) {
                if (heldX != 0) game.hold(heldX > 0 ? Emulator.RIGHT : Emulator.LEFT, false);
                if (wantX != 0) game.hold(wantX > 0 ? Emulator.RIGHT : Emulator.LEFT, true);
                heldX = wantX;
            }
            if (wantZ != heldZ) {
                if (heldZ != 0) game.hold(heldZ > 0 ? Emulator.DOWN : Emulator.UP, false);
                if (wantZ != 0) game.hold(wantZ > 0 ? Emulator.DOWN : Emulator.UP, true);
                heldZ = wantZ;
            }
            if (there) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("could not reach " + x + "," + z);
            }
            Thread.sleep(30);
        }
    }
}
