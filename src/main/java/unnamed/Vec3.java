package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A vector of three ints in 16.16 fixed point (65536 is 1.0).
 */
public final class Vec3 {
    public int x;
    public int y;
    public int z;

    public Vec3() {
    }

    public Vec3(int x, int y, int z) {
        set(x, y, z);
    }

    public final void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void clear() {
        set(0, 0, 0);
    }

    public final void copyFrom(Vec3 v) {
        set(v.x, v.y, v.z);
    }

    /** This becomes a - b. */
    public final void setDifference(Vec3 a, Vec3 b) {
        set(a.x - b.x, a.y - b.y, a.z - b.z);
    }

    public final void setSum(Vec3 a, Vec3 b) {
        set(a.x + b.x, a.y + b.y, a.z + b.z);
    }

    public final void add(Vec3 v) {
        setSum(this, v);
    }

    public final void subtract(Vec3 v) {
        setDifference(this, v);
    }

    /** Adds v scaled by the 16.16 factor t. */
    public final void addScaled(Vec3 v, int t) {
        x += ResourceManager.fixedMul(v.x, t);
        y += ResourceManager.fixedMul(v.y, t);
        z += ResourceManager.fixedMul(v.z, t);
    }

    /** Multiplies every component by the 16.16 factor s. */
    public final void scale(int s) {
        set(ResourceManager.fixedMul(x, s), ResourceManager.fixedMul(y, s), ResourceManager.fixedMul(z, s));
    }

    /**
     * Scales to length 1.0 and returns the length it had. A zero vector stays zero.
     */
    public final int normalize() {
        int length = length();
        if (length != 0) {
            set(ResourceManager.fixedDiv(x, length), ResourceManager.fixedDiv(y, length), ResourceManager.fixedDiv(z, length));
        }
        return length;
    }

    public final int length() {
        return ResourceManager.vectorLength(x, y, z);
    }

    /** Squared length in 16.16: (x*x + y*y + z*z) >> 16. */
    public final int lengthSq() {
        return (int) ResourceManager.squaredLength3(x, y, z);
    }

    public final void write(DataOutputStream out) throws IOException {
        out.writeInt(x);
        out.writeInt(y);
        out.writeInt(z);
    }

    public final void read(DataInputStream in) throws IOException {
        set(in.readInt(), in.readInt(), in.readInt());
    }
}
