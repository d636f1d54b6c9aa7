package brarerex;

import com.zennenix.sdk.classes.Zennenix;
import com.zennenix.sdk.models.ZennenixTemplateModel;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Gson type token for ArrayList<ZennenixTemplateModel>; the zennenix field is not part of it.
 */
public final class TemplateListTypeToken extends
        TypeToken<ArrayList<ZennenixTemplateModel>> {
    final Zennenix zennenix;

    public TemplateListTypeToken(final Zennenix zennenix) {
        super();
        this.zennenix = zennenix;
    }
}
