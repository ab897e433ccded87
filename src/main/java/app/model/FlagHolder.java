/*
 * Holds one boolean flag, set by the constructor and read back through getFlag.
 */
package app.model;

import com.github.pires.obd.enums.FuelType;

public class FlagHolder {
    public FlagHolder(boolean flag, FuelType type) {
        this.flag = flag;
    }

    public boolean getFlag() {
        return this.flag;
    }

    private boolean flag;
}
