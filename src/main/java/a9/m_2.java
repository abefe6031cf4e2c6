/*
 * Abstract parent of l that only forwards its int value to the superclass.
 */
package a9;

public abstract class m_2 extends com.bumptech.glide.f_2 {
    public m_2(int value) {
        super(value);
    }
}
