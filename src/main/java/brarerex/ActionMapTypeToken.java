/*
 * Gson type token for HashMap<String, String>; the stored ZennenixAction takes no part in the
 * captured type.
 */
package brarerex;

import com.zennenix.sdk.models.ZennenixAction;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

public final class ActionMapTypeToken extends TypeToken<HashMap<String, String>> {
    final ZennenixAction action;

    public ActionMapTypeToken(final ZennenixAction action) {
        this.action = action;
    }
}
