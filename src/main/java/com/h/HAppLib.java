/*
 * Loads a key table and four records when it is constructed, reads a saved status from a record
 * store, and counts starts in that store while the status does not mark the app as licensed.
 * Subclasses read on/off flags and string rows from the records through checkFlag and getString,
 * and they implement startGame. The startApp method here calls startGame only when construction
 * did not throw and startBlocked is false. Record 3 drives a separate check in checkFlag that can
 * quit the app or set licensed to false.
 */
package com.h;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.ByteDecoder;
import unnamed.ReaderCanvas;
import unnamed.HeaderParser;
import unnamed.ResourceReader;
import unnamed.SaveStore;
import unnamed.StringTable;

public abstract class HAppLib extends MIDlet
{
    public static boolean licensed = false;
    private StringTable stringTable;
    private HeaderParser flagTable;
    private int cachedIndex;
    private boolean initOk = true;
    private int flagState = -1;
    /**
     * Static and shared by all instances. keys[3][0] is subtracted from record bytes in checkFlag,
     * and keys[4] gives the record store name.
     */
    private static byte[][] keys = (byte[][])null;
    private final byte[][] records = new byte[4][];
    private int retries;
    
    public static boolean startBlocked = false;
    private int firstValue = -1;
    private int secondValue = 0;

    public HAppLib() {
        try {
            keys = new ResourceReader().readHeader();
            
            for (int i = 0; i < 4; ++i) {
                this.records[i] = new ResourceReader().readResource(i);
            }
            
            SaveStore store = new SaveStore(ByteDecoder.decodeUtf8(keys[4], 0, 16));

            try {
                // A stored status of 1300 sets licensed; any other value, including -1 for a
                // missing key, clears it and sets firstValue to 0 so a later record 3 value does
                // not replace it.
                int status = store.readValue(0);

                if (status == 1300) {
                    licensed = true;
                } else {
                    licensed = false;
                    this.firstValue = 0;
                }
            } catch (Exception exception) {
                licensed = false;
            }

            if (!licensed) {
                // The counter under key 1 goes up by one per construction while unlicensed. If it
                // can't be read it is saved as 0. If that save also fails, retries becomes 10 in
                // memory.
                try {
                    this.retries = store.readValue(1);
                    ++this.retries;
                    store.saveValue(1, this.retries);
                } catch (Exception exception) {
                    this.retries = 0;

                    try {
                        store.saveValue(1, this.retries);
                    } catch (Exception e) {
                        this.retries = 10;
                    }
                }
            }

            // The result is ignored; the call runs for its effects, which may quit the app or
            // create flagTable.
            checkFlag(3);
        } catch (Exception exception) {
            // Any failure above leaves initOk false, and HAppLib.startApp then skips startGame.
            this.initOk = false;
        }

        ReaderCanvas.useGameKeys = true;
    }

    public final boolean checkFlag(int index) {
        // For records 0 to 2 the result is whether the record's first byte, read unsigned, equals
        // keys[3][0]. A missing or empty record gives false.
        int code = 0;
        byte[] rec = null;
        boolean has = false;

        try {
            rec = this.records[index];
            code = ByteDecoder.toUnsigned(rec[0]);
            has = code - HAppLib.keys[3][0] == 0;
        } catch (Exception exception) {
            has = false;
        }

        if (index != 3) {
            return has;
        }

        // This parses as licensed || (!has && versionMatches); a missing MIDletVersion property is
        // compared as "".
        if (licensed || !has && (getAppProperty("MIDletVersion") == null ? "" : getAppProperty("MIDletVersion"))
                .equals(String.valueOf(HAppLib.keys[3][0]))) {
            return false;
        }

        if (rec != null) {
            // Example with keys[3][0] = 5 and record {5, 6, 0, 8}: flagState is 1 and value1 is 3
            // if readShort combines the bytes high then low. With retries at 3 or more the method
            // returns true.
            this.flagState = rec[1] - HAppLib.keys[3][0];
            int value1 = ByteDecoder.readShort(rec[2], rec[3]) - HAppLib.keys[3][0];

            if (this.flagState == 0 && this.firstValue == -1) {
                this.firstValue = value1;
            } else if (this.flagState == 1) {
                this.secondValue = value1;
            }

            if (this.flagState == 1 && retries >= this.secondValue || this.flagState == 0) {
                licensed = false;

                if (this.flagTable == null) {
                    this.flagTable = new HeaderParser(HAppLib.keys, rec);
                }

                return true;
            }
        } else {
            // A null record 3 ends the app through quit.
            quit();
        }

        return false;
    }

    public final String getString(int index, int row) {
        // Only the last record's table is kept, so reading rows from alternating records parses
        // them again each time.
        if (this.stringTable == null || this.cachedIndex != index) {
            try {
                byte[] record = this.records[index];
                this.stringTable = new StringTable(record);
                this.cachedIndex = index;
            } catch (Exception exception) {
            }
        }

        return this.stringTable.getRow(row);
    }

    public void startApp() throws MIDletStateChangeException {
        if (this.initOk && !startBlocked) {
            this.startGame();
        }
    }

    public abstract void startGame() throws MIDletStateChangeException;
    
    public final void quit() {
        // A state-change exception from destroyApp is ignored, and notifyDestroyed still runs.
        try {
            this.destroyApp(true);
        } catch (MIDletStateChangeException exception) {
        }

        notifyDestroyed();
    }
}
