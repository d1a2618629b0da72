// Stand-in for Facebook App Events: keeps the logged events in `events` instead of sending them.
package com.facebook.appevents;

import android.content.Context;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

public class AppEventsLogger {
    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    public static void activateApp(Context context) {
        events.add("activateApp");
    }

    public static void deactivateApp(Context context) {
        events.add("deactivateApp");
    }

    /**
     * The applicationId argument is ignored here, while the Facebook SDK logs the new logger's
     * events under that app id.
     */
    public static AppEventsLogger newLogger(Context context, String applicationId) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        events.add(eventName);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        events.add("purchase " + purchaseAmount.toPlainString() + " " + currency.getCurrencyCode());
    }
}
