package app.attr;

/**
 * Attribute id array.
 */
public final class AttrIds {

    /**
     * Holds a single attribute id, so index 0 is the only valid position.
     */
    public static final int[] ids = {
            2130903344,
    };
}
