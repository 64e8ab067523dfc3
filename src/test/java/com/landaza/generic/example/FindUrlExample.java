/*
 * Resolves by hand each key listed in the comma-separated "keys" system property through
 * DnsManager, using the test application context. It prints either the URL or the error code and
 * message for each key. Each key waits for its own answer before the next one starts.
 */
package com.landaza.generic.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.manager.DnsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Run: mvn -q test -Dtest=FindUrlExample -Dkeys=serverUrl,otherKey
@RunWith(RobolectricTestRunner.class)
public class FindUrlExample {

    @Test
    public void findUrls() throws InterruptedException {
        // With no property set, the split yields one empty key, so a single lookup still runs.
        for (String key : System.getProperty("keys", "").split(",")) {
            // A one-element array lets the anonymous callback store its result, since a captured
            // local must stay effectively final.
            String[] answer = new String[1];
            DnsManager.getInstance().findUrlFromDns(RuntimeEnvironment.getApplication(), key, new GetUrlCallback() {
                @Override
                public void onUrlFound(String url) {
                    answer[0] = url;
                }

                @Override
                public void onError(String message, int code) {
                    answer[0] = "error " + code + ": " + message;
                }
            });
            // Polls every 10 ms and idles the main looper so callbacks posted there run; the loop
            // waits until one of them fills the slot.
            while (answer[0] == null) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println(key + ": " + answer[0]);
        }
    }
}
