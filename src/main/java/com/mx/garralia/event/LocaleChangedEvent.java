/*
 * Carries one Locale, set by the constructor and publicly mutable afterwards.
 */
package com.mx.garralia.event;

import java.util.Locale;

public class LocaleChangedEvent {
    public Locale locale;

    public LocaleChangedEvent(Locale locale) {
        this.locale = locale;
    }
}
