package app.callbacks;

import android.content.Context;

public interface ContextHandler {
    /**
     * The meaning of true is set per implementation; AppWidgetHandler returns true when a token
     * exists.
     */
    boolean handle(Context context);
}
