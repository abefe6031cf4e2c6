/*
 * Packs a captured receiver and an int into a two-argument function, so one class can serve as the
 * restart callback for ten static targets. On invoke, the kind picks a target, and the receiver is
 * cast to that target's type. It is then passed with the stored int, the incoming composer and the
 * unboxed changed flags. All fields are final, so each instance always calls the same target.
 */
package androidx.compose.animation.core;

import androidx.compose.foundation.layout.BoxKt;
import androidx.compose.foundation.lazy.layout.LazySaveableStateHolderKt;
import androidx.compose.foundation.text.CoreTextFieldKt;
import androidx.compose.foundation.text.TextLinkScope;
import androidx.compose.foundation.text.selection.TextFieldSelectionManager;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;

import c8.f_2;

import com.evviro.i.widgets.pack.PhotoFrameWidgetConfigActivity;
import com.evviro.i.widgets.pack.PhotoFrameWidgetConfigActivity2;
import com.evviro.i.widgets.pack.PhotoWidgetConfigActivity;
import com.evviro.widgets.pack.ui.FAQItem;
import com.evviro.widgets.pack.ui.FAQScreenKt;
import com.evviro.i.widgets.pack.widgets.photoframe.PhotoFrameConfig;

public final class d_2 implements c8.e_2 {
  // Selects which restart lambda runs.
  public final int g;
  /**
   * Receiver handed to the target; its runtime type must match the cast in the chosen case, or
   * invoke throws ClassCastException.
   */
  public final Object i;
  /**
   * Forwarded unchanged as the argument just before the composer in every target call.
   */
  public final int h;

  /**
   * Parameters run object, int argument, kind; both ints share a type, so swapping them compiles
   * yet selects the wrong case.
   */
  public d_2(Object obj, int argument, int kind) {
    this.g = kind;
    this.i = obj;
    this.h = argument;
  }

  @Override
  public final Object invoke(Object composer, Object changed) {
    // changed must be a non-null Integer, since each branch unboxes it with intValue.
    switch(this.g) {
      case 0: {
        return InfiniteTransition.a((InfiniteTransition)(InfiniteTransition)this.i, this.h, (Composer)composer, ((Integer)changed).intValue());
      }
      case 1: {
        return BoxKt.a((Modifier)(Modifier)this.i, this.h, (Composer)composer, ((Integer)changed).intValue());
      }
      case 2: {
        return LazySaveableStateHolderKt.b((f_2)(f_2)this.i, this.h, (Composer)composer, ((Integer)changed).intValue());
      }
      case 3: {
        return CoreTextFieldKt.d((TextFieldSelectionManager)(TextFieldSelectionManager)this.i, this.h, (Composer)composer, ((Integer)changed).intValue());
      }
      case 4: {
        return TextLinkScope.l((TextLinkScope)(TextLinkScope)this.i, this.h, (Composer)composer, ((Integer)changed).intValue());
      }
      case 5: {
        return PhotoFrameWidgetConfigActivity.recomposeContent((PhotoFrameWidgetConfigActivity)(PhotoFrameWidgetConfigActivity)this.i, this.h, (Composer)composer, ((Integer)changed).intValue());
      }
      case 6: {
        return PhotoFrameWidgetConfigActivity2.recomposeContent((PhotoFrameWidgetConfigActivity2)(PhotoFrameWidgetConfigActivity2)this.i, this.h, (Composer)composer, ((Integer)changed).intValue());
      }
      case 7: {
        return PhotoWidgetConfigActivity.recomposeContent((PhotoWidgetConfigActivity)(PhotoWidgetConfigActivity)this.i, this.h, (Composer)composer, ((Integer)changed).intValue());
      }
      case 8: {
        return FAQScreenKt.recomposeFaqItem((FAQItem)(FAQItem)this.i, this.h, (Composer)composer, ((Integer)changed).intValue());
      }
      // Every kind outside 0 to 8, negatives included, reaches this branch, so kind 9 and kind -1
      // both call recomposeConfig.
      default: {
        return PhotoFrameConfig.recomposeConfig((PhotoFrameConfig)(PhotoFrameConfig)this.i, this.h, (Composer)composer, ((Integer)changed).intValue());
      }
    }
  }
}
