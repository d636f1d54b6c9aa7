/*
 * Connection result callback tied to a ZennenixLinkMovementMethod; its result method ignores the
 * JSON it gets, so the response has no effect.
 */
package brarerex;

import com.zennenix.sdk.util.ZennenixConnection.ZennenixConnectionResult;
import com.zennenix.sdk.util.ZennenixLinkMovementMethod;

public final class LinkMethodResultHandler implements ZennenixConnectionResult {
    final ZennenixLinkMovementMethod linkMethod;

    public LinkMethodResultHandler(ZennenixLinkMovementMethod linkMethod) {
        this.linkMethod = linkMethod;
    }

    @Override
    public void result(String json) {

    }
}
