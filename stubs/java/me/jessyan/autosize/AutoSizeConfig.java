// Stand-in for AndroidAutoSize's AutoSizeConfig (not served by any registry): a plain singleton
// that keeps the chosen sub-unit; no screen adaptation is done.
package me.jessyan.autosize;

import me.jessyan.autosize.unit.Subunits;

public final class AutoSizeConfig {
    private static final AutoSizeConfig INSTANCE = new AutoSizeConfig();
    private final UnitsManager mUnitsManager = new UnitsManager();

    public static AutoSizeConfig getInstance() {
        return INSTANCE;
    }

    public UnitsManager getUnitsManager() {
        return mUnitsManager;
    }

    public static final class UnitsManager {
        private Subunits mSupportSubunits;

        public UnitsManager setSupportSubunits(Subunits supportSubunits) {
            mSupportSubunits = supportSubunits;
            return this;
        }
    }
}
