/*
 * BaseStyle variant with four shared heading instances, HEADING_1 through HEADING_4, each created
 * with node id 8; the constructor only forwards the id.
 */
package app.style;

public final class SpacingStyle extends BaseStyle {

    public static final SpacingStyle HEADING_1 = new SpacingStyle(8);
    public static final SpacingStyle HEADING_2 = new SpacingStyle(8);
    public static final SpacingStyle HEADING_3 = new SpacingStyle(8);
    public static final SpacingStyle HEADING_4 = new SpacingStyle(8);

    public SpacingStyle(int nodeId) {
        super(nodeId);
    }
}
