/*
 * The tile payload formats DirectEngine.decodeTile accepts, in the order the welcome message
 * lists them.
 */
package unnamed;

import java.util.List;

public final class Formats {
    public static final List list = CollectionUtils.listOf(new String[] {"rgba8-deflate", "png", "jpeg"});

    private Formats() {
    }
}
