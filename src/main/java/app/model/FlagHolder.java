package app.model;

import d.a.a.b.b_2;

/**
 * Carries a single boolean that is read back through getFlag.
 */
public class FlagHolder {
    public FlagHolder(boolean flag, b_2 type) {
        this.flag = flag;
    }

    public boolean getFlag() {
        return this.flag;
    }

    private boolean flag;
}
