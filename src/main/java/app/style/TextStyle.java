package app.style;

/**
 * STYLE_E through STYLE_K all take the same argument 8, so nothing set here tells them apart; only
 * their identity differs.
 */
public final class TextStyle extends BaseStyle {

    /** Singleton for E. */
    public static final TextStyle STYLE_E = new TextStyle(8);
    /** Singleton for F. */
    public static final TextStyle STYLE_F = new TextStyle(8);
    /** Singleton for G. */
    public static final TextStyle STYLE_G = new TextStyle(8);
    /** Singleton for H. */
    public static final TextStyle STYLE_H = new TextStyle(8);
    /** Singleton for I. */
    public static final TextStyle STYLE_I = new TextStyle(8);
    /** Singleton for J. */
    public static final TextStyle STYLE_J = new TextStyle(8);
    /** Singleton for K */
    public static final TextStyle STYLE_K = new TextStyle(8);

    public TextStyle(int nodeId) {
        super(nodeId);
    }
}
