/*
 * Abstract base that only forwards its int value to the superclass constructor.
 */
package a9;

public abstract class d_2 extends com.bumptech.glide.f_2 {
    public d_2(int value) {
        super(value);
    }
}
