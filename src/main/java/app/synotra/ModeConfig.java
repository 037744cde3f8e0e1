package app.synotra;

import util.HashMixer;

/**
 * Navigation configuration for a mode.
 * Stores the root destination id, the menu resource id, and the title.
 *
 */
public final class ModeConfig {

    public final int rootDest;
    /**
     * equals and hashCode compare menuRes and title null-safely, so either may be null.
     */
    public final Integer menuRes;
    public final String title;

    public ModeConfig(int rootDest, Integer menuRes, String title) {
        this.rootDest = rootDest;
        this.menuRes = menuRes;
        this.title = title;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ModeConfig)) return false;
        ModeConfig that = (ModeConfig) o;
        return rootDest == that.rootDest
                && java.util.Objects.equals(menuRes, that.menuRes)
                && java.util.Objects.equals(title, that.title);
    }

    @Override
    public int hashCode() {
        // rootDest 1, menuRes 2 gives 31*(31*1+2) = 1023, plus title.hashCode().
        int h = Integer.hashCode(rootDest);
        h = 31 * h + java.util.Objects.hashCode(menuRes);
        h = 31 * h + java.util.Objects.hashCode(title);
        return h;
    }

    @Override
    public String toString() {
        // The title and closing parenthesis go through HashMixer.finish.
        return HashMixer.finish(new StringBuilder("ModeConfig(rootDest=").append(rootDest)
                .append(", menuRes=").append(menuRes)
                .append(", title="), title, ")");
    }
}
