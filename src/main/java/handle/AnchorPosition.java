/*
 * The four corners an anchor can sit at; their names serve as keys for getAnchor and setAnchor.
 */
package handle;

public enum AnchorPosition {
    UPPER_LEFT, UPPER_RIGHT, LOWER_LEFT, LOWER_RIGHT
}
