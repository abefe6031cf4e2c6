/*
 * Abstract parent of e_2 that passes its int value straight to the superclass.
 */
package a9;

public abstract class f_2 extends com.bumptech.glide.f_2 {
    public f_2(int value) {
        super(value);
    }
}
