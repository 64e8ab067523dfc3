/*
 * Resolves service URLs by key from TXT records published on one fixed DNS host, with built-in
 * defaults preloaded into a static map. findUrlFromDns answers at once from that map when it holds
 * a non-empty value, then always starts a background TXT lookup. The AsyncTask parses "key|value"
 * records into a map and hands it back on the main thread to a callback. The callback merges the
 * result into the shared map and, only if no answer was given yet, reports the URL or an error.
 */
package com.landaza.generic.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.landaza.generic.R;
import com.landaza.generic.extensions.LookupExtKt;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.interfaces.RefreshDnsCallback;
import com.landaza.generic.utils.NetworkUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class DnsManager {

    public static final String ACCOUNT_CREATION_URL = "accountCreationUrl";
    public static final String SERVER_API_URL = "serverAPIUrl";
    public static final String SERVER_URL = "serverUrl";
    public static final String SERVER_API_URL_ANONYMOUS = "serverAPIUrl_anonymous";
    public static final String FORGET_PASSWORD_URL = "forgetPasswordUrl";
    public static final String MEY_CLUB_URL = "meyclubUrl";
    public static final String MY_ACCOUNT_URL = "myAccountUrl";

    /**
     * Shared by every caller of the singleton; refreshed DNS values overwrite defaults with the
     * same key, and entries are never removed.
     */
    private static Map<String, String> cache = new HashMap<>();
    private static DnsManager instance;
    /**
     * Extra attempts after the first, so an empty lookup is tried up to 11 times in total.
     */
    private static final int retryCount = 10;

    /**
     * Defaults are loaded only when the first instance is created, so the map stays empty until
     * this has been called once.
     */
    public static DnsManager getInstance() {
        if (instance == null) {
            instance = new DnsManager();

            addDefaultUrlsToCache();
        }
        return instance;
    }

    private DnsManager() {
    }

    public void findUrlFromDns(final Context context, final String urlKey, final GetUrlCallback callback) {
        // Records whether the callback was already answered from the map, so the refresh below
        // stays silent in that case.
        Boolean completionCalled = false;

        if (!TextUtils.isEmpty(cache.get(urlKey))) {
            callback.onUrlFound(cache.get(urlKey));
            completionCalled = true;
        }

        // Copied into a final local so the anonymous callback can read it; its value is fixed
        // here, before the refresh starts.
        final Boolean finalCompletionCalled = completionCalled;

        RefreshDnsCallback refreshDnsCallback = new RefreshDnsCallback() {
            @Override
            public void onRefreshFinished(Map<String, String> map) {
                // A key present with an empty value counts as missing. The merge happens only in
                // this branch, so a refresh that lacks urlKey is discarded even if it carries
                // other keys.
                if (map.containsKey(urlKey) && !TextUtils.isEmpty(map.get(urlKey))) {
                    updateCache(map);
                    if (!finalCompletionCalled)
                        callback.onUrlFound(map.get(urlKey));
                } else {
                    if (!finalCompletionCalled) {
                        // Error code -2 means connected but the DNS data has no usable value for
                        // the key; -1 means no network.
                        if (NetworkUtils.isConnected(context))
                            callback.onError(context.getString(R.string.dns_missing_url, urlKey, "dns-config.example"), -2);
                        else
                            callback.onError(context.getString(R.string.networking_noInternet_message),
                                    -1);
                    }
                }
            }
        };

        // The refresh runs even on a cache hit, so later calls see the latest DNS values.
        DnsSpotifyAsyncTask dnsSpotifyAsyncTask = new DnsSpotifyAsyncTask(refreshDnsCallback);
        dnsSpotifyAsyncTask.execute(new Pair<Context, String>(context, "dns-config.example"));
    }

    private static void addDefaultUrlsToCache() {
        Map<String, String> map = new HashMap<>();

        map.put(ACCOUNT_CREATION_URL, "https://www.client-portal.example/login_site.php#creation?webViewMode=1");
        map.put(SERVER_API_URL, "https://www.client-portal.example/gestion/api/v1");
        map.put(SERVER_URL, "https://www.client-portal.example/");
        map.put(SERVER_API_URL_ANONYMOUS, "https://www.client-portal.example/gestion/api/v1.1");
        map.put(FORGET_PASSWORD_URL, "https://www.client-portal.example/oublie_login.php?webViewMode=1");
        map.put(MEY_CLUB_URL, "https://www.client-portal.example/meyclub_autoconnect.php");
        map.put(MY_ACCOUNT_URL, "https://www.client-portal.example/page.php?id=-200");

        updateCache(map);
    }

    private static void updateCache(Map<String, String> map) {
        cache.putAll(map);
    }


    private static class DnsSpotifyAsyncTask extends AsyncTask<Pair<Context, String>, Void, Map<String, String>> {

        RefreshDnsCallback mRefreshDnsCallback;

        DnsSpotifyAsyncTask(RefreshDnsCallback refreshDnsCallback) {
            mRefreshDnsCallback = refreshDnsCallback;
        }

        @Override
        protected Map<String, String> doInBackground(Pair<Context, String>... pairs) {
            // Only the first pair is read.
            String host = pairs[0].second;

            if (host == null)
                return new HashMap<>();

            // A null list here comes only from a host of three characters or fewer.
            List<String> elements = lookupForTXT(pairs[0].first, host, retryCount);

            if (elements == null)
                return new HashMap<>();

            // Each TXT record has the form "key|value"
            Map<String, String> map = new HashMap<>();
            for (String element : elements) {
                String[] values = element.replace("\"", "").split("\\|");

                // Reached for a record of only separators such as "|", whose split result is
                // empty.
                if (values.length < 1) {
                    Log.e("DNS", "Incorrect record format : " + element);
                    continue;
                }

                if (values.length < 2) {
                    map.put(values[0], "");
                    continue;
                }

                // Parts after the second separator are ignored, and a later record with the same
                // key overwrites an earlier one.
                map.put(values[0], values[1]);
            }

            return map;

        }


        @Override
        protected void onPostExecute(Map<String, String> map) {
            super.onPostExecute(map);
            // onPostExecute runs on the main thread, so the callback can touch the UI.
            mRefreshDnsCallback.onRefreshFinished(map);

        }


        private List<String> lookupForTXT(Context context, String query, int retries) {
            Log.i("DNS", "performLookup for " + query);
            // Queries of three characters or fewer yield null, which doInBackground turns into an
            // empty map.
            if (query.length() <= 3) {
                Log.e("DNS", "error: Query must be at least 3 chars or more");
                return null;
            }
            List<String> elements = new ArrayList<>();
            // 1. Initialize the results cache.
            Cache cache = new Cache();

            try {
                // 2. Create the lookup
                Lookup lkp = new Lookup(query, Type.TXT);
                // 3. Create the resolver that will be used to send the DNS lookup
                SimpleResolver res = new SimpleResolver();
                // 4. Send the lookup over TCP.
                res.setTCP(true);
                // 5. Assign results cache
                lkp.setCache(cache);
                // 6. Assign the resolver
                lkp.setResolver(res);

                LookupExtKt.prepare(lkp,context);
                // 7. Run
                Record[] answers = lkp.run();
                if (answers != null) {
                    Log.i("DNS", "Number of records found: " + answers.length);
                    for (Record record : answers) {
                        Log.i("DNS", record.rdataToString());
                        elements.add(record.rdataToString());
                    }
                }

            } catch (TextParseException e) {
                Log.i("DNS", "TextParseException: " + e.toString());
            } catch (UnknownHostException e) {
                Log.i("DNS", "Resolver not found: " + e.toString());
            } catch (Exception e){
                Log.i("DNS", "UnknownException: " + e.getMessage());
            }
            cache.clearCache();

            // Recursion counts retries down to zero; if every attempt is empty, an empty list is
            // returned, giving an empty map and the error path in the callback.
            if (elements.isEmpty() && retries > 0) {
                return lookupForTXT(context, query, retries - 1);
            }

            return elements;
        }
    }
}
