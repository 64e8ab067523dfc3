/*
 * Tests DnsManager's URL lookup against a local dnsmasq server that serves TXT records of the form
 * key|url under dns-config.example. The server starts once for the whole class. Before each test,
 * the manager's static singleton and cache are cleared. Each lookup goes through find, which
 * collects every callback result as a string, so a one-element expected list also checks that
 * exactly one answer arrived.
 */
package com.landaza.generic.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.os.Looper;

import com.landaza.generic.R;
import com.landaza.generic.interfaces.GetUrlCallback;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class DnsManagerTest {

    private static Process dnsmasq;
    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    @BeforeClass
    public static void startDnsServer() throws Exception {
        dnsmasq = new ProcessBuilder("dnsmasq", "-k", "--port=5353", "--listen-address=127.0.0.1", "--bind-interfaces",
                "--no-resolv", "--no-hosts", "--txt-record=dns-config.example,serverUrl|https://dns.example/",
                "--txt-record=dns-config.example,onlyDnsUrl|https://only.example/",
                "--txt-record=dns-config.example,emptyUrl").inheritIO().start();
        // Tries a TCP connect up to 100 times, 100 ms apart (about 10 s in all); if none succeeds,
        // the method still returns normally.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", 5353)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopDnsServer() throws Exception {
        dnsmasq.destroy();
        // Waiting for the process to exit keeps a later run from finding port 5353 still held.
        dnsmasq.waitFor();
    }

    @Before
    public void setUp() throws Exception {
        // Each test starts from the built-in defaults, with the refresh done on the calling thread
        Field instance = DnsManager.class.getDeclaredField("instance");
        Field cache = DnsManager.class.getDeclaredField("cache");
        instance.setAccessible(true);
        cache.setAccessible(true);
        // Both fields are static, hence the null receiver; the cache gets a new empty map rather
        // than null.
        instance.set(null, null);
        cache.set(null, new HashMap<>());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private List<String> find(String key) {
        List<String> answers = new ArrayList<>();
        DnsManager.getInstance().findUrlFromDns(context, key, new GetUrlCallback() {
            @Override
            public void onUrlFound(String url) {
                answers.add(url);
            }

            @Override
            public void onError(String message, int code) {
                answers.add(code + " " + message);
            }
        });
        // Idling the main looper delivers the callbacks posted there, so answers is complete once
        // this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return answers;
    }

    @Test
    public void defaultKeyIsAnsweredAtOnceThenFromDnsAndKeptWhereDnsLacksIt() {
        // The first call is expected to give the built-in default at once; the refresh it triggers
        // then caches the DNS value that the second call returns.
        assertEquals(List.of("https://www.client-portal.example/"), find(DnsManager.SERVER_URL));
        assertEquals(List.of("https://dns.example/"), find(DnsManager.SERVER_URL));
        // MY_ACCOUNT_URL has no DNS record, so its built-in value stays.
        assertEquals(List.of("https://www.client-portal.example/page.php?id=-200"), find(DnsManager.MY_ACCOUNT_URL));
    }

    @Test
    public void dnsOnlyKeyIsAnsweredFromDns() {
        assertEquals(List.of("https://only.example/"), find("onlyDnsUrl"));
    }

    @Test
    public void keyWithoutUrlEndsInMissingUrlError() {
        find("onlyDnsUrl"); // caches every record, the empty one too
        for (String key : new String[]{"unknownUrl", "emptyUrl"}) {
            // An unknown key and a record without a URL are expected to give the same code -2
            // error, formatted with the key and the domain.
            assertEquals(List.of("-2 " + context.getString(R.string.dns_missing_url, key, "dns-config.example")), find(key));
        }
    }

    @Test
    public void keyWithoutUrlWithNoConnectedNetworkEndsInNoInternetError() {
        // The null info and the disconnected Wi-Fi info both fail NetworkUtils.isConnected, so
        // each should give the code -1 no-internet error.
        for (NetworkInfo networkInfo : new NetworkInfo[]{null, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED)}) {
            shadowOf(connectivityManager).setActiveNetworkInfo(networkInfo);
            assertEquals(List.of("-1 " + context.getString(R.string.networking_noInternet_message)), find("unknownUrl"));
        }
    }

    @Test
    public void lookupGoesToTheActiveNetworksDnsServer() throws Exception {
        LinkProperties linkProperties = new LinkProperties();
        linkProperties.addDnsServer(InetAddress.getByName("127.0.0.2"));
        shadowOf(connectivityManager).setLinkProperties(connectivityManager.getActiveNetwork(), linkProperties);
        assertEquals(List.of("-2 " + context.getString(R.string.dns_missing_url, "onlyDnsUrl", "dns-config.example")), find("onlyDnsUrl"));
    }
}
