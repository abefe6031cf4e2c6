/*
 * Same shape as j_2: a single shared instance b, built with the value 1.
 */
package a9;

public final class k extends com.bumptech.glide.f_2 {
    public static final k b;

    static {
        b = new k(1);
    }

    public k(int value) {
        super(value);
    }
}
