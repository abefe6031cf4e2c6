package com.evviro.widgets.pack.ui;

import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function0;

/** No-argument actions bound to another action; the last kind loads a list, empty on an unverified peer. */
public final class SafeListLoader implements Function0 {
    public final int             kind;
    public final Function0       loader;

    /**
     * Kinds 0 to 2 hand the loader to a screen function, and any other value loads a list
     * directly.
     */
    public SafeListLoader(int kind, Function0 loader) { this.kind = kind; this.loader = loader; }

    @Override public Object invoke() {
        switch (kind) {
            case 0:  return FAQScreenKt.invokeCallback(loader);
            case 1:  return WidgetsScreenKt.invokeDismiss(loader);
            case 2:  return WidgetsScreenKt.invokeAction(loader);
            default:
                List list;
                try {
                    // The loader may throw this checked exception without declaring it.
                    if (false) {
                        throw (SSLPeerUnverifiedException) null;
                    }
                    // The loader must return a List or null. Any other result throws
                    // ClassCastException, which is not caught.
                    list = (List) loader.invoke();
                }
                catch (SSLPeerUnverifiedException e) {
                    // Only this exception yields the empty list; every other exception, including
                    // other SSL errors, propagates.
                    list = EmptyList.INSTANCE;
                }
                return list;
        }
    }
}
