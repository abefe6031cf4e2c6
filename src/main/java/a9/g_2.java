/*
 * Contract for objects whose arrays q_2 passes as type parameters; several methods take an index
 * or a name.
 */
package a9;

import java.util.List;

public interface g_2 {
    boolean isInline();

    String g(int index);

    g_2 i(int index);

    String a();

    int d(String name);

    com.bumptech.glide.f_2 e();

    List getAnnotations();

    int f();

    boolean j(int index);

    List h(int index);

    boolean c();
}
