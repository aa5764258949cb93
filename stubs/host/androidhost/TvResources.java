// Stand-in for a TV device's framework configuration, which Robolectric's phone defaults lack:
// views start out of touch mode (config_defaultInTouchMode is false), so D-pad focus works.
package androidhost;

import android.content.res.Resources;
import android.util.TypedValue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;

@Implements(Resources.class)
public class TvResources extends ShadowResources {
    @RealObject
    Resources res;

    @Implementation
    protected boolean getBoolean(int id) {
        if (id == Resources.getSystem().getIdentifier("config_defaultInTouchMode", "bool", "android")) {
            return false;
        }
        TypedValue value = new TypedValue();
        res.getValue(id, value, true);
        return value.data != 0;
    }
}
