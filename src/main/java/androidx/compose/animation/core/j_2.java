/*
 * Zero-argument function bound to one AnimationState: kind 0 calls SuspendAnimationKt.d with it,
 * and any other kind calls SuspendAnimationKt.i.
 */
package androidx.compose.animation.core;

public final class j_2 implements c8.a_2 {
  // Selects which lambda body runs.
  public final int g;
  public final AnimationState h;

  public j_2(int kind, AnimationState animationState) {
    this.g = kind;
    this.h = animationState;
  }

  @Override
  public final Object invoke() {
    switch(this.g) {
      case 0: {
        return SuspendAnimationKt.d((AnimationState)this.h);
      }
      default: {
        return SuspendAnimationKt.i((AnimationState)this.h);
      }
    }
  }
}
