/*
 * Single-argument function that passes a stored function and the incoming value to a
 * SuspendAnimationKt helper chosen by kind.
 */
package androidx.compose.animation.core;

public final class l implements c8.c_2 {
  // Selects which lambda body runs.
  public final int g;
  public final o7.e_2 h;

  public l(o7.e_2 function, int kind) {
    this.g = kind;
    this.h = function;
  }

  @Override
  public final Object invoke(Object argument) {
    switch(this.g) {
      case 0: {
        // Here h must also be a c8.e_2 and the argument an AnimationScope; other kinds need a
        // c8.c_2 and a Long.
        return SuspendAnimationKt.j((c8.e_2)this.h, (AnimationScope)argument);
      }
      default: {
        return SuspendAnimationKt.g((c8.c_2)this.h, (Long)argument);
      }
    }
  }
}
