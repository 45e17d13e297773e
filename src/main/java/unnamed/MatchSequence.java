/*
 * Pairs an input with a finder and hands out a fresh MatchIterator on each iteration, so it can be
 * traversed repeatedly.
 */
package unnamed;

import java.util.Iterator;

public final class MatchSequence implements ShapeIterable {
    public final CharSequence input;
	public final FoldFunction finder;
	public MatchSequence(CharSequence input, FoldFunction finder) {
		this.input 		= input;
		this.finder 	= finder;
	}

	public Iterator<IntProgression> iterator() {
        return new MatchIterator(this);
    }
}
