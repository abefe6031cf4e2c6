package androidx.compose.animation.core;

import androidx.compose.runtime.DisposableEffectScope;

public final class p_2 implements c8.c_2 {
  // Selects which effect body runs.
  public final int g;
  public final Transition h;

  public p_2(Transition transition, int kind) {
    this.g = kind;
    this.h = transition;
  }

  /**
   * scope must be a DisposableEffectScope. Kind 0 calls TransitionKt.h, and every other value
   * calls TransitionKt.c.
   */
  @Override
  public final Object invoke(Object scope) {
    switch(this.g) {
      case 0: {
        return TransitionKt.h((Transition<?>)this.h, (DisposableEffectScope)scope);
      }
      default: {
        return TransitionKt.c((Transition<?>)this.h, (DisposableEffectScope)scope);
      }
    }
  }
}
