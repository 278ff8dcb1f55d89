/*
 * Holds timed entries loaded from a resource and reports which fall in a time window. setPeriod
 * sets the cycle length and clamps non-looping entries into it. countInRange then returns how many
 * entries match and stores the first one's index in start, from which getIndexValue reads values,
 * wrapping past the end. period is used as a modulus, so setPeriod must run first.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class SeekTable {
    public int count;
    public int period;
    public int start;
    public Entry[] entries;
    public boolean looping;

    public final void load(int id) throws IOException {
        this.looping = false;
        byte[] data = ResourceManager.readResource(id);
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bis);
        // Layout: an int count, then per entry an int value, an int position and a boolean looping
        // flag.
        this.count = dis.readInt();
        if (this.count > 0) {
            this.entries = new Entry[this.count];
            for (int i = 0; i < this.count; ++i) {
                Entry e = new Entry();
                e.value = dis.readInt();
                // Positions pass through ResourceManager.fixedMul with 1000 shifted left 16 bits,
                // then are shifted right 16.
                e.position = ResourceManager.fixedMul(dis.readInt(), 1000 << 16) >> 16;
                e.looping = dis.readBoolean();
                if (e.looping) {
                    this.looping = true;
                }
                this.entries[i] = e;
            }
        }
    }

    public final void setPeriod(int p) {
        this.period = p;
        for (int i = 0; i < this.count; ++i) {
            // Example: period 500 turns a non-looping position 620 into 500.
            if (this.entries[i].looping || this.entries[i].position <= this.period) continue;
            this.entries[i].position = this.period;
        }
    }

    public final int countInRange(int t1, int t2) {
        this.start = 0;
        int lastMatch = -1;
        boolean over = false;
        // Past the period only looping tables can match; both ends are reduced modulo period and
        // only looping entries count.
        if (t1 > this.period) {
            if (!this.looping) return 0;
            over = true;
            t1 %= this.period;
            t2 %= this.period;
        } else if (t2 > this.period && this.looping) {
            t2 %= this.period;
        }
        if (t1 < t2) {
            int i = 0;
            while (i < this.count) {
                if ((!over || this.entries[i].looping) && this.entries[i].position >= t1 && this.entries[i].position < t2) {
                    if (lastMatch == -1) {
                        this.start = i;
                    }
                    lastMatch = i;
                }
                ++i;
            }
            // No match leaves lastMatch -1 and start 0, giving 0.
            return lastMatch - this.start + 1;
        }
        if (t1 > t2) {
            int i = 0;
            int late = -1;
            while (i < this.count) {
                // Example: looping positions 10,30,60,80,95 with t1 70 and t2 40 give late 3 and
                // lastMatch 1, so the result is 1+1+2 = 4, covering indices 3,4,0,1.
                if (this.entries[i].position >= t1) {
                    if (late == -1) {
                        late = i;
                    }
                } else if (this.entries[i].position < t2 && this.entries[i].looping) {
                    if (lastMatch == -1) {
                        this.start = i;
                    }
                    lastMatch = i;
                }
                ++i;
            }
            if (late == -1) return lastMatch - this.start + 1;
            // the range wraps around the end of the table: from the first entry at or after t1 to
            // the end, then on to the last looping entry before t2 (lastMatch, or -1 with none)
            this.start = late;
            return lastMatch + 1 + (this.count - this.start);
        }
        // Equal ends: only entries exactly at t1 match.
        int i = 0;
        while (i < this.count) {
            if ((!over || this.entries[i].looping) && this.entries[i].position == t1) {
                if (lastMatch == -1) {
                    this.start = i;
                }
                lastMatch = i;
            }
            ++i;
        }
        return lastMatch - this.start + 1;
    }

    public final int getIndexValue(int index) {
        // With start 3 and count 5, index 2 reads entry 0.
        if ((index += this.start) >= this.count) {
            index -= this.count;
        }
        return this.entries[index].value;
    }

    public static final class Entry {
        public int value;
        public int position;
        public boolean looping;
    }
}
