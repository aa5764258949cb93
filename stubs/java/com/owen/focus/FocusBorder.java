// Stand-in for the owen TV widgets' FocusBorder (not served by any registry): the interface a focus
// border implements, and the options (scale) it is moved with.
package com.owen.focus;

import android.view.View;

public interface FocusBorder {

    void onFocus(View focusView, Options options);

    class Options {
        public final float scaleX;
        public final float scaleY;

        Options(float scaleX, float scaleY) {
            this.scaleX = scaleX;
            this.scaleY = scaleY;
        }
    }

    class OptionsFactory {
        public static Options get(float scaleX, float scaleY) {
            return new Options(scaleX, scaleY);
        }
    }
}
