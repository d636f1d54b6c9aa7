/*
 * Passes a connection's JSON response to the Zennenix service's sendPush; a null response is
 * dropped before the call.
 */
package brarerex;

import com.zennenix.sdk.classes.Zennenix;
import com.zennenix.sdk.util.ZennenixConnection.ZennenixConnectionResult;

public final class ZennenixPushResultHandler implements ZennenixConnectionResult {
    final Zennenix zennenix;

    public ZennenixPushResultHandler(final Zennenix zennenix) {
        this.zennenix = zennenix;
    }

    @Override
    public void result(String json) {

        try {

            // Only null is filtered here; an empty string still reaches sendPush.
            if (null == json)
                return;

            // Any exception from sendPush is logged and never reaches the connection.
            this.zennenix.sendPush(json);

        } catch (final Exception e) {
            e.printStackTrace();
        }
    }
}
