/*
 * One class serves two wallpaper-screen callbacks, told apart by which constructor was used. The
 * shared fields change meaning with the kind. For kind 0, source is the category list and builder
 * the category click callback. For kind 1, source is a Function1 and builder the wallpaper
 * content. invoke casts source back to match.
 */
package com.evviro.widgets.pack.ui;

import androidx.compose.foundation.lazy.grid.LazyGridScope;

import java.util.List;

import kotlin.jvm.functions.Function1;

/** One-argument callbacks of the wallpaper screen: grid content builder and category choice. */
public final class WallpaperGridItems implements Function1 {
    public final int          kind;
    /**
     * Declared as Object because it holds a List for kind 0 and a Function1 for kind 1.
     */
    public final Object       source;
    public final String       title;
    public final Function1    builder;
    /**
     * Holds the grid start index given to either constructor.
     */
    public final int          count;

    /** Category grid content: LazyGridScope receiver. */
    public WallpaperGridItems(List categories, String currentCategory, int categoryGridStart,
                       Function1 onCategoryClick) {
        kind = 0; source = categories; title = currentCategory; builder = onCategoryClick; count = categoryGridStart;
    }

    /** Called with the chosen String. */
    public WallpaperGridItems(Function1 wallpaperContent, String searchQuery, Function1 showAllCategories,
                       int wallpaperGridStart) {
        kind = 1; builder = wallpaperContent; title = searchQuery; source = showAllCategories; count = wallpaperGridStart;
    }

    @Override public Object invoke(Object arg) {
        switch (kind) {
            case 0:
                return WallpaperScreenKt.buildGridItems((List) source, title, count, builder, (LazyGridScope) arg);
            default:
                // The chosen String arrives last, after the stored builder, query, source callback
                // and start index.
                return WallpaperScreenKt.onCategoryChosen(builder, title, (Function1) source, count, (String) arg);
        }
    }
}
