/*
 * Turns system properties into a single intent, runs it to completion through ServiceHost, and
 * prints every collected broadcast in arrival order.
 */
package com.evritor.remixsoda;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test (the default test run leaves it out): Robolectric is the host of the
 * services here. It starts the service named by -Dservice with an intent of action -Daction and
 * the extras in -Dextras ("KEY=VALUE KEY=VALUE": true and false are booleans, 12 an int, 12L a
 * long, anything else a string) through ServiceHost, and prints each local broadcast that comes
 * back with its extras.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        final ServiceHost host = new ServiceHost();
        final Intent intent = new Intent(System.getProperty("action")).setClassName(host.app,
                "com.evritor.remixsoda." + System.getProperty("service"));
        // Trimming first means an empty or blank property yields just one empty token, which the
        // check below skips.
        for (String extra : System.getProperty("extras", "").trim().split("\\s+")) {
            if (extra.isEmpty()) {
                continue;
            }
            // Both halves split at the first '=', so a value may itself contain '='; for example,
            // A=b=c gives key A and value b=c.
            final String key = extra.substring(0, extra.indexOf('='));
            final String value = extra.substring(extra.indexOf('=') + 1);
            if (value.equals("true") || value.equals("false")) {
                intent.putExtra(key, Boolean.parseBoolean(value));
            } else if (value.matches("-?\\d+")) {
                intent.putExtra(key, Integer.parseInt(value));
            } else if (value.matches("-?\\d+L")) {
                intent.putExtra(key, Long.parseLong(value.substring(0, value.length() - 1)));
            } else {
                intent.putExtra(key, value);
            }
        }
        host.start(intent);
        for (Intent broadcast : host.broadcasts) {
            System.out.println(broadcast.getAction());
            final Bundle extras = broadcast.getExtras();
            // A broadcast without extras has a null bundle, so only its action is printed.
            for (String key : extras != null ? extras.keySet() : new java.util.HashSet<String>()) {
                System.out.println("    " + key + " = " + extras.get(key));
            }
        }
    }
}
