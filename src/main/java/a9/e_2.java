/*
 * Holds nine shared instances, b through j, each created once when the class loads.
 */
package a9;

public final class e_2 extends f_2 {
    public static final e_2 b;
    public static final e_2 c;
    public static final e_2 d;
    public static final e_2 e;
    public static final e_2 f;
    public static final e_2 g;
    public static final e_2 h;
    public static final e_2 i;
    public static final e_2 j;

    static {
        // All nine get the same value 1, so that value alone never tells them apart.
        b = new e_2(1);
        c = new e_2(1);
        d = new e_2(1);
        e = new e_2(1);
        f = new e_2(1);
        g = new e_2(1);
        h = new e_2(1);
        i = new e_2(1);
        j = new e_2(1);
    }

    public e_2(int value) {
        super(value);
    }
}
