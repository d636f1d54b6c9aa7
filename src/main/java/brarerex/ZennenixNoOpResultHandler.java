/*
 * Connection result callback whose result method does nothing, so any response, null or not, is
 * discarded.
 */
package brarerex;

import com.zennenix.sdk.classes.Zennenix;
import com.zennenix.sdk.util.ZennenixConnection.ZennenixConnectionResult;

public final class ZennenixNoOpResultHandler implements ZennenixConnectionResult {

    final Zennenix zennenix;

    public ZennenixNoOpResultHandler(final Zennenix zennenix) {
        this.zennenix = zennenix;
    }

    @Override
    public void result(String json) {

    }
}
