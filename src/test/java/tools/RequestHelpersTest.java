/*
 * Checks the tools request helpers directly on the test thread. It covers API_Post's timeout
 * retries against a local socket that never replies, the notConnection answer for an unknown host,
 * getNetworkState's mapping of connectivity state, and close_keyboard with nothing focused. Tests
 * that swap global_var.okHttpClient rely on defaultClient setting it back to null after each test.
 */
package tools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The request helpers. */
@RunWith(RobolectricTestRunner.class)
public class RequestHelpersTest {
    final Context context = RuntimeEnvironment.getApplication();

    @After
    public void defaultClient() {
        global_var.okHttpClient = null;
    }

    /** Posts to a server that accepts and never answers; returns the answer and how many connections it took. */
    String[] postToSilentServer(boolean retryOnTimeout) throws Exception {
        // A 200 ms read timeout keeps each attempt short, so four attempts take about 0.8 s.
        global_var.okHttpClient = new OkHttpClient.Builder().readTimeout(200, TimeUnit.MILLISECONDS).build();
        List<Socket> accepted = new ArrayList<>();
        // Port 0 lets the system pick a free port, with a backlog of 50, bound to loopback.
        // Try-with-resources closes the socket, which makes accept throw and ends the acceptor
        // thread.
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            Thread acceptor = new Thread(() -> {
                try {
                    while (true) {
                        // Each connection the client opens is counted here. The sockets are never
                        // read or answered, so every attempt runs into the read timeout.
                        accepted.add(server.accept());
                    }
                } catch (Exception closed) {
                }
            });
            acceptor.start();
            String url = "http://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort() + "/API/x.asp";
            // doInBackground is called directly, so the post runs synchronously on this thread and
            // its answer is returned here.
            String answer = new API_Post(context, url, new JSONObject(), retryOnTimeout).doInBackground("");
            return new String[]{answer, String.valueOf(accepted.size())};
        }
    }

    /**
     * With retry the post connects four times, once plus three retries, and still answers Timeout;
     * without retry it connects once.
     */
    @Test
    public void aTimeoutIsTriedThreeMoreTimesOnlyWhenRetryIsAsked() throws Exception {
        String[] retried = postToSilentServer(true);
        assertEquals("Timeout", retried[0]);
        assertEquals("4", retried[1]);
        String[] once = postToSilentServer(false);
        assertEquals("Timeout", once[0]);
        assertEquals("1", once[1]);
    }

    @Test
    public void anUnknownHostAnswersNotConnection() {
        assertEquals("notConnection", new API_Post(context, "https://unknown.example/API/x.asp", new JSONObject(), false).doInBackground(""));
        assertEquals("notConnection", new GetAPI(context, "https://unknown.example/Config/x.json").doInBackground(""));
    }

    @Test
    public void theNetworkStateTellsWifiMobileOrNone() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        NetworkInfo wifiOff = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        shadowOf(manager).setActiveNetworkInfo(wifi);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        assertEquals(global_var.wifi, global_var.getNetworkState(context));
        shadowOf(manager).setActiveNetworkInfo(mobile);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiOff);
        assertEquals(global_var.phone_internet, global_var.getNetworkState(context));
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals(global_var.nothing, global_var.getNetworkState(context));
    }

    @Test
    public void theKeyboardClosesWithNoViewFocused() {
        global_var.close_keyboard(Robolectric.buildActivity(Activity.class).setup().get());
    }
}
