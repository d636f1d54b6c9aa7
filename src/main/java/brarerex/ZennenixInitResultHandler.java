/*
 * Handles the init response. An empty or null body, JSON that doesn't parse, a "false" result or a
 * disabled Bluetooth adapter each stop the service. Otherwise the model is stored in the shared
 * instance, its intervals are applied and the beacon manager starts. Before the result is checked,
 * the access token and the current whole hours since the epoch are saved to private preferences.
 */
package brarerex;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;

import com.zennenix.sdk.classes.Zennenix;
import com.zennenix.sdk.classes.ZennenixInstance;
import com.zennenix.sdk.models.ZennenixInitModel;
import com.zennenix.sdk.util.ZennenixConnection.ZennenixConnectionResult;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.util.concurrent.TimeUnit;

public final class ZennenixInitResultHandler implements ZennenixConnectionResult {

    final Zennenix zennenix;

    public ZennenixInitResultHandler(final Zennenix zennenix) {
        super();
        this.zennenix = zennenix;
    }

    @Override
    public void result(String json) {
        Exception exception = null;

        if (json == null || json.isEmpty()) {
            this.zennenix.stopZennenix();
            return;
        }

        ZennenixInitModel initParams = null;

        try {
            initParams = new Gson().fromJson(json, ZennenixInitModel.class);

            // Preference failures are printed and ignored, so they don't block the result check
            // below.
            try {
                // Hours are truncated; e.g. 7200000 ms gives 2.
                final long timestamp = TimeUnit.MILLISECONDS.toHours(System
                        .currentTimeMillis());
                final Context ctx = this.zennenix
                        .getApplicationContext();

                final SharedPreferences prefs = ctx.getSharedPreferences(
                        "ZENNENIX_SHARED_PARAMS", Context.MODE_PRIVATE);
                prefs.edit()
                        .putString("ZENNENIX_ACCESS_TOKEN",
                                initParams.getAccessToken()).apply();

                prefs.edit()
                        .putLong("ZENNENIX_TIMESTAMP_LAST_INIT", timestamp)
                        .apply();
            } catch (final Exception e) {
                e.printStackTrace();
            }
        } catch (final JsonSyntaxException jex) {
            // JsonSyntaxException extends JsonParseException, so the second catch takes the
            // remaining parse errors; in both cases fromJson never assigned, so initParams stays
            // null.
            exception = jex;
        } catch (final JsonParseException pex) {
            exception = pex;
        } finally {
            if (exception != null)
                exception.printStackTrace();
        }

        // An answer that doesn't parse, or the server's refusal (the string "false"), stops the service.
        if (initParams == null || initParams.getResult().equals("false")) {
            this.zennenix.stopZennenix();
            return;
        }

        ZennenixInstance.sharedInstance().setInitParams(initParams);
        this.zennenix.setZennenixIntervals(initParams);

        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if (adapter.isEnabled()) {
            this.zennenix.startBeaconManager();
        } else {
            this.zennenix.stopZennenix();
            return;
        }
    }
}
