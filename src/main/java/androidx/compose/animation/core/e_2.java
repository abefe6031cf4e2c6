/*
 * Zero-argument function over one captured object: kind 0 casts it to a0_2 for
 * InfiniteTransition$run$1$1.a, and any other kind hands it to SeekableTransitionState.b.
 */
package androidx.compose.animation.core;

import o8.a0_2;

public final class e_2 implements c8.a_2 {
  // Selects which lambda body runs.
  public final int g;
  public final Object h;

  public e_2(Object obj, int kind) {
    this.g = kind;
    this.h = obj;
  }

  @Override
  public final Object invoke() {
    switch(this.g) {
      case 0: {
        return InfiniteTransition$run$1$1.a((a0_2)this.h);
      }
      default: {
        return SeekableTransitionState.b((SeekableTransitionState)this.h);
      }
    }
  }
}
