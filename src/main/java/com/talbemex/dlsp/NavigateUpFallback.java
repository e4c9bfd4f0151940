package com.talbemex.dlsp;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Fallback for navigate-up handling; reports the event as not handled.
 */
public final class NavigateUpFallback extends Lambda<Boolean> implements Function0<Boolean> {
    /**
     * Stateless, so one shared instance serves every caller.
     */
    public static final NavigateUpFallback INSTANCE = new NavigateUpFallback();

    /**
     * The 0 is the arity, since invoke takes no arguments.
     */
    public NavigateUpFallback() {
        super(0);
    }

    @Override
    public Boolean invoke() {
        // Always false, so navigate-up falls through to the default activity handling.
        return false;
    }

}
