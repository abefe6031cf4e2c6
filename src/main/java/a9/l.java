/*
 * Four shared instances, all built with 1; q_2 uses e as its kind and rejects b.
 */
package a9;

public final class l extends m_2 {
    public static final l b;
    public static final l c;
    public static final l d;
    public static final l e;

    static {
        b = new l(1);
        c = new l(1);
        d = new l(1);
        e = new l(1);
    }

    public l(int value) {
        super(value);
    }
}
