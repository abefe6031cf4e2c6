/*
 * Zero-argument function bound to one Transition: kind 0 returns Transition.a of it, and any other
 * kind returns Transition.c.
 */
package androidx.compose.animation.core;

public final class m_2 implements c8.a_2 {
  // Selects which lambda body runs.
  public final int g;
  public final Transition h;

  public m_2(Transition transition, int kind) {
    this.g = kind;
    this.h = transition;
  }

  @Override
  public final Object invoke() {
    switch(this.g) {
      case 0: {
        return Transition.a((Transition<?>)this.h);
      }
      default: {
        return Transition.c((Transition<?>)this.h);
      }
    }
  }
}
