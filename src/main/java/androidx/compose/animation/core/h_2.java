/*
 * Single-argument function bound to one SeekableTransitionState; kind 0 routes a long value to its
 * static c, any other kind to its static a.
 */
package androidx.compose.animation.core;

public final class h_2 implements c8.c_2 {
  // Selects which lambda body runs.
  public final int g;
  public final SeekableTransitionState h;

  public h_2(SeekableTransitionState seekableTransitionState, int kind) {
    this.g = kind;
    this.h = seekableTransitionState;
  }

  @Override
  public final Object invoke(Object value) {
    switch(this.g) {
      case 0: {
        // The argument must be a non-null Long; it is unboxed before either call.
        return SeekableTransitionState.c((SeekableTransitionState)this.h, ((Long)value).longValue());
      }
      default: {
        return SeekableTransitionState.a((SeekableTransitionState)this.h, ((Long)value).longValue());
      }
    }
  }
}
