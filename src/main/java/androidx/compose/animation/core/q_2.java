/*
 * Zero-argument supplier whose kind picks one of thirty bodies: most call a no-argument static
 * factory, some read a static field, and one builds a serial descriptor. The kind is fixed when
 * the object is built, so each instance always yields from the same body. Cases 14 and 15 create a
 * new object on every call, while the final five return whatever their static fields hold at that
 * moment.
 */
package androidx.compose.animation.core;

import app.descriptors.i_2;

import androidx.compose.foundation.content.internal.ReceiveContentConfigurationKt;
import androidx.compose.foundation.contextmenu.ContextMenuArea_androidKt;
import androidx.compose.foundation.text.contextmenu.provider.TextContextMenuProviderKt;
import androidx.compose.foundation.text.selection.PlatformSelectionBehaviors_androidKt;
import androidx.compose.foundation.text.selection.SelectionContainerKt;
import androidx.compose.foundation.text.selection.SelectionRegistrarKt;
import androidx.compose.foundation.text.selection.TextSelectionColorsKt;
import androidx.compose.material.ripple.RippleThemeKt;
import androidx.compose.material3.pulltorefresh.PullToRefreshKt;
import androidx.compose.runtime.tooling.CompositionErrorContextKt;
import androidx.compose.runtime.tooling.InspectionTablesKt;
import androidx.compose.ui.text.SpanStyleKt;

import c9.d0;
import c9.n0;

import com.google.firebase.crashlytics.internal.concurrency.CrashlyticsWorkers;
import com.evviro.i.widgets.pack.MainActivityKt;
import com.evviro.i.widgets.pack.ui.components.MoreAppsConfig;

import d9.a0_2;
import d9.t_2;
import d9.w_2;

import l8.o_2;

public final class q_2 implements c8.a_2 {
  // Selects which supplier body runs.
  public final int g;

  /**
   * Any int is accepted; values outside 0 to 28 all select the default branch.
   */
  public q_2(int kind) {
    this.g = kind;
  }

  /**
   * The n0 argument is never stored or read; this constructor only fixes kind 15.
   */
  public q_2(n0 source) {
    this.g = 15;
  }

  @Override
  public final Object invoke() {
    switch(this.g) {
      case 0: {
        return TransitionKt.d();
      }
      case 1: {
        return ReceiveContentConfigurationKt.a();
      }
      case 2: {
        return ContextMenuArea_androidKt.a();
      }
      case 3: {
        return TextContextMenuProviderKt.a();
      }
      case 4: {
        return TextContextMenuProviderKt.b();
      }
      case 5: {
        return PlatformSelectionBehaviors_androidKt.b();
      }
      case 6: {
        return SelectionContainerKt.b();
      }
      case 7: {
        return SelectionRegistrarKt.a();
      }
      case 8: {
        return TextSelectionColorsKt.a();
      }
      case 9: {
        return RippleThemeKt.a();
      }
      case 10: {
        return PullToRefreshKt.b();
      }
      case 11: {
        return CompositionErrorContextKt.a();
      }
      case 12: {
        return InspectionTablesKt.a();
      }
      case 13: {
        return SpanStyleKt.a();
      }
      case 14: {
        // A fresh c9.d_2 wrapping d0.a is made each time, so separate calls never share one
        // instance.
        return new c9.d_2(d0.a);
      }
      case 15: {
        // Builds the descriptor for "kotlin.Unit" after validating its name and kind.
        a9.l kind = a9.l.e;
        a9.g_2[] typeParameters = new a9.g_2[0];
        if (o_2.X("kotlin.Unit")) {
          throw new IllegalArgumentException("Blank serial names are prohibited");
        }
        if (kind.equals(a9.l.b)) {
          throw new IllegalArgumentException("For StructureKind.CLASS please use 'buildClassSerialDescriptor' instead");
        }
        a9.a_2 builder = new a9.a_2("kotlin.Unit");
        // A new i_2 is built on every call, so results from separate calls are distinct objects.
        return new i_2("kotlin.Unit", kind, builder.b.size(), p7.q_2.p0(typeParameters), builder);
      }
      case 16: {
        // Cases 16 to 18 each call a different CrashlyticsWorkers.Companion accessor, passing no
        // arguments.
        return CrashlyticsWorkers.Companion.c();
      }
      case 17: {
        return CrashlyticsWorkers.Companion.a();
      }
      case 18: {
        return CrashlyticsWorkers.Companion.b();
      }
      case 19: {
        return MainActivityKt.initialScreenState();
      }
      case 20: {
        return MainActivityKt.initialSheetState();
      }
      case 21: {
        return MainActivityKt.initialSearchQuery();
      }
      case 22: {
        return MainActivityKt.initialSelection();
      }
      case 23: {
        return MainActivityKt.initialDialogState();
      }
      case 24: {
        return MoreAppsConfig.createDefault();
      }
      case 25: {
        // From here on, each case reads a static field at call time instead of creating an object.
        return d9.d0.b;
      }
      case 26: {
        return w_2.b;
      }
      case 27: {
        return t_2.b;
      }
      case 28: {
        return a0_2.b;
      }
      // Reached by every kind outside 0 to 28, such as 29 or -1.
      default: {
        return d9.g_2.b;
      }
    }
  }
}
