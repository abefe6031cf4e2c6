/*
 * Keeps one shared instance, b, built with the value 1 when the class loads.
 */
package a9;

public final class j_2 extends com.bumptech.glide.f_2 {
    public static final j_2 b;

    static {
        b = new j_2(1);
    }

    public j_2(int value) {
        super(value);
    }
}
