package unnamed;

/** Steps of a season the tests share: the season menu, a round's match, its end. */
final class Season {
    private Season() {
    }

    /** Main menu item 2 (season) opens the season setup, menu 13. */
    static void open(Emulator game) throws Exception {
        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        game.waitForMenu(13);
    }

    /** The last item of menu 13 starts the round's match; waits until it is in play. */
    static void startMatch(final Emulator game) throws Exception {
        for (int i = 0; i < 4; i++) {
            game.press(Emulator.DOWN);
        }
        game.press(Emulator.FIRE);
        waitInMatch(game, "the match in play", new Emulator.Check() {
            public boolean holds() throws Exception {
                return game.getInt("unnamed.GameCanvas", "gameState") == 2
                        && game.getInt("unnamed.RaceGame", "gameState") == 1
                        && game.getInt("unnamed.RaceGame", "currentSide") != -1;
            }
        });
    }

    /**
     * Ends the running match the way a dunk does (Unit, event SCORE): the ball is let go and the
     * score state (4) runs the game's own end condition on the scores set here; the results
     * follow when the ball lands.
     */
    static void endMatch(final Emulator game, boolean win) throws Exception {
        synchronized (game.lock()) {
            int[] score = (int[]) game.get("unnamed.RaceGame", "lapCounts");
            score[0] = win ? 50 : 0;
            score[1] = win ? 0 : 50;
            game.call("unnamed.RaceGame", "setSelectedCar", (Object) null);
            game.call("unnamed.RaceGame", "setRaceState", 4);
        }
        waitForResults(game);
    }

    /** The results screen is menu 10, drawn as menu 1 after 10. */
    static void waitForResults(final Emulator game) throws Exception {
        waitInMatch(game, "the results", new Emulator.Check() {
            public boolean holds() throws Exception {
                synchronized (game.lock()) {
                    return game.getInt("unnamed.GameFlow", "currentState") == 2
                            && game.getInt("unnamed.GameFlow", "currentMenu") == 1
                            && game.getInt("unnamed.GameFlow", "previousMenu") == 10;
                }
            }
        });
    }

    /**
     * Waits for the check. A stall of more than 3 s (a loaded test machine) makes the game pause
     * itself into the in-game menu (6); its first item carries on with the match.
     */
    static void waitInMatch(final Emulator game, String what, final Emulator.Check check) throws Exception {
        Emulator.waitFor(what, 40000, new Emulator.Check() {
            public boolean holds() throws Exception {
                if (check.holds()) {
                    return true;
                }
                boolean paused;
                synchronized (game.lock()) {
                    paused = game.getInt("unnamed.GameCanvas", "gameState") == 1
                            && game.getInt("unnamed.GameFlow", "currentState") == 3
                            && game.getInt("unnamed.GameFlow", "currentMenu") == 6
                            && !((Boolean) game.get("unnamed.GameFlow", "dialogShown")).booleanValue();
                }
                if (paused) {
                    game.press(Emulator.FIRE);
                    Thread.sleep(500);
                }
                return false;
            }
        });
    }

    /** Answers the open dialog with yes (the first label; focus starts on no). */
    static void answerYes(Emulator game) throws Exception {
        game.press(Emulator.UP);
        game.press(Emulator.FIRE);
    }

    /** The accept command of the dialog now open, which tells the dialogs apart. */
    static int dialog(Emulator game) throws Exception {
        synchronized (game.lock()) {
            if (!((Boolean) game.get("unnamed.GameFlow", "dialogShown")).booleanValue()) {
                return -1;
            }
            return game.getInt("unnamed.GameFlow", "leftAction");
        }
    }

    /** Waits for the dialog whose accept command is given. */
    static void waitForDialog(final Emulator game, final int accept) throws Exception {
        Emulator.waitFor("the dialog accepting with " + accept, 5000, new Emulator.Check() {
            public boolean holds() throws Exception {
                return dialog(game) == accept;
            }
        });
    }

    static int[] row(Emulator game, int round) throws Exception {
        return ((int[][]) game.get("unnamed.GameFlow", "slotTable"))[round];
    }

    static int indexOf(int[] row, int value) {
        for (int i = 0; i < row.length; i++) {
            if (row[i] == value) {
                return i;
            }
        }
        return -1;
    }
}
