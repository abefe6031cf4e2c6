/*
 * Holds two shared instances, b and c, each built with the value 1.
 */
package a9;

public final class c_2 extends d_2 {
    public static final c_2 b;
    public static final c_2 c;

    static {
        b = new c_2(1);
        c = new c_2(1);
    }

    public c_2(int value) {
        super(value);
    }
}
