/*
 * Mutable holder pairing a public item list with an allEvicted flag.
 */
package unnamed;

import java.util.ArrayList;

public final class ProfileEvictions {
    public final ArrayList items = new ArrayList();
    public boolean allEvicted;
}
