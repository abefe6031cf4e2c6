/*
 * Packs two captured objects and an int into a two-argument function, letting one class stand in
 * as the restart callback for nineteen targets. Three constructors fill the same fields: the
 * general one takes the kind explicitly, while the other two fix kinds 8 and 7 and type their
 * inputs to match. On invoke, the kind picks a target, and the two objects are cast to its
 * parameter types. They are passed with the stored int, the composer and the unboxed changed
 * flags.
 */
package androidx.compose.animation.core;

import android.content.Context;
import android.net.Uri;

import androidx.compose.foundation.CanvasKt;
import androidx.compose.foundation.contextmenu.ContextMenuColors;
import androidx.compose.foundation.contextmenu.ContextMenuScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.CompositionLocalContext;
import androidx.compose.runtime.CompositionLocalKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.ProvidedValue;
import androidx.compose.runtime.internal.ComposableLambdaImpl;
import androidx.compose.runtime.internal.ComposableLambdaNImpl;
import androidx.compose.ui.Modifier;

import com.evviro.i.widgets.pack.MainActivityKt;
import com.evviro.i.widgets.pack.model.Wallpaper;
import com.evviro.widgets.pack.ui.AboutUsScreenKt;
import com.evviro.widgets.pack.ui.DefaultPreferenceBottomSheetKt;
import com.evviro.widgets.pack.ui.SearchBottomSheetKt;
import com.evviro.widgets.pack.ui.SettingsScreenKt;
import com.evviro.widgets.pack.ui.WallpaperScreenKt;
import com.evviro.widgets.pack.ui.WidgetsScreenKt;
import com.evviro.i.widgets.pack.ui.components.AppInfo;
import com.evviro.i.widgets.pack.ui.components.MoreAppsConfig;
import com.evviro.i.widgets.pack.ui.components.MoreAppsSectionKt;
import com.evviro.i.widgets.pack.utils.WidgetArrayUtils;
import com.evviro.i.widgets.pack.widgets.photoframe.PhotoFrameConfig;

import java.util.List;

public final class n_2 implements c8.e_2 {
  // Selects which restart lambda runs.
  public final int g;
  /**
   * First captured object; its runtime type must satisfy the cast of the chosen case, or invoke
   * throws ClassCastException.
   */
  public final Object i;
  /**
   * Second captured object, cast per case just like i; case 0 passes it on without a cast.
   */
  public final Object j;
  /**
   * Stored int, forwarded unchanged; usually the third argument, but second in case 7 and first in
   * case 8.
   */
  public final int h;

  /**
   * Argument order is int, kind, then the two objects; the two leading ints share a type, so a
   * swap compiles yet runs another case.
   */
  public n_2(int argument, int kind, Object obj, Object obj2) {
    this.g = kind;
    this.i = obj;
    this.j = obj2;
    this.h = argument;
  }

  /**
   * Fixes kind 8, so invoke calls MainActivityKt.recomposeLabeledState with these values in the
   * order int, state, string.
   */
  public n_2(int argument, MutableState mutableState, String str) {
    this.g = 8;
    this.h = argument;
    this.i = mutableState;
    this.j = str;
  }

  /**
   * Fixes kind 7; the array goes to i and the lambda to j, matching the casts in case 7.
   */
  public n_2(Object[] objArr, int argument, ComposableLambdaNImpl composableLambdaNImpl) {
    this.g = 7;
    this.i = objArr;
    this.h = argument;
    this.j = composableLambdaNImpl;
  }

  @Override
  public final Object invoke(Object composer, Object changed) {
    switch(this.g) {
      case 0: {
        return Transition.b((Transition<?>)this.i, this.j, this.h, (Composer)composer, ((Integer)changed).intValue());
      }
      case 1: {
        return CanvasKt.b((Modifier)this.i, (c8.c_2)this.j, this.h, (Composer)composer, ((Integer)changed).intValue());
      }
      case 2: {
        return ContextMenuScope.a((ContextMenuScope)this.i, (ContextMenuColors)this.j, this.h, (Composer)composer, ((Integer)changed).intValue());
      }
      case 3: {
        return CompositionLocalKt.a((ProvidedValue)this.i, (c8.e_2)this.j, this.h, (Composer)composer, ((Integer)changed).intValue());
      }
      case 4: {
        return CompositionLocalKt.c((ProvidedValue[])this.i, (c8.e_2)this.j, this.h, (Composer)composer, ((Integer)changed).intValue());
      }
      case 5: {
        return CompositionLocalKt.b((CompositionLocalContext)this.i, (c8.e_2)this.j, this.h, (Composer)composer, ((Integer)changed).intValue());
      }
      case 6: {
        return ComposableLambdaImpl.o((ComposableLambdaImpl)this.i, this.j, this.h, (Composer)composer, ((Integer)changed).intValue());
      }
      case 7: {
        // Unlike the other cases, the stored int sits between the array and the lambda here.
        return ComposableLambdaNImpl.a((Object[])this.i, this.h, (ComposableLambdaNImpl)this.j, (Composer)composer, ((Integer)changed).intValue());
      }
      case 8: {
        // Only this case puts the stored int first, matching the order of the dedicated
        // constructor above.
        return MainActivityKt.recomposeLabeledState(this.h, (MutableState)this.i, (String)this.j, (Composer)composer, ((Integer)changed).intValue());
      }
      case 9: {
        return AboutUsScreenKt.recomposeActionButtons((c8.a_2)this.i, (c8.a_2)this.j, this.h, (Composer)composer, ((Integer)changed).intValue());
      }
      case 10: {
        return AboutUsScreenKt.recomposeInfoRow((String)this.i, (String)this.j, this.h, (Composer)composer, ((Integer)changed).intValue());
      }
      case 11: {
        return DefaultPreferenceBottomSheetKt.recomposePreferenceSheet((c8.a_2)this.i, (Context)this.j, this.h, (Composer)composer, ((Integer)changed).intValue());
      }
      case 12: {
        return SearchBottomSheetKt.recomposeSearchSheet((c8.a_2)this.i, (c8.c_2)this.j, this.h, (Composer)composer, ((Integer)changed).intValue());
      }
      case 13: {
        return SettingsScreenKt.recomposeSettingsSection((String)this.i, (List)this.j, this.h, (Composer)composer, ((Integer)changed).intValue());
      }
      case 14: {
        return WallpaperScreenKt.recomposeWallpaperItem((Wallpaper)this.i, (c8.a_2)this.j, this.h, (Composer)composer, ((Integer)changed).intValue());
      }
      case 15: {
        return WidgetsScreenKt.recomposeWidgetItem((WidgetArrayUtils.Widget)this.i, (c8.a_2)this.j, this.h, (Composer)composer, ((Integer)changed).intValue());
      }
      case 16: {
        return MoreAppsSectionKt.recomposeAppItem((AppInfo)this.i, (c8.a_2)this.j, this.h, (Composer)composer, ((Integer)changed).intValue());
      }
      case 17: {
        return MoreAppsSectionKt.recomposeMoreAppsSection((MoreAppsConfig)this.i, (Context)this.j, this.h, (Composer)composer, ((Integer)changed).intValue());
      }
      // Every kind outside 0 to 17, negatives included, lands here; for example, kind 18 calls
      // recomposePhotoPreview.
      default: {
        return PhotoFrameConfig.recomposePhotoPreview((PhotoFrameConfig)this.i, (Uri)this.j, this.h, (Composer)composer, ((Integer)changed).intValue());
      }
    }
  }
}
