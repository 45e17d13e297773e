/*
 * Walks an input and yields, as index ranges, the stretches between matches reported by the
 * sequence's finder, ending with the stretch after the last match. State -1 means the next range
 * is not computed yet, 1 means range holds it, and 0 means iteration has ended. hasNext and next
 * compute lazily, and next resets the state to -1.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class MatchIterator implements Iterator<IntProgression> {
    public int state = -1;
    public final MatchSequence sequence;
	public IntProgression range;
    public int start;
    public int searchIndex;
    public MatchIterator(MatchSequence sequence) {
        this.sequence = sequence;
		int minimum = 0;
		int length = sequence.input.length();
		if (length < minimum) 
		{	
			throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + length + " is less than minimum " + minimum + ".");
		}
		
        // The input length is never negative, so start and searchIndex both begin at 0.
        this.searchIndex = this.start = length >= minimum ? minimum : length;
    }

	public final void computeNext() {
		final IntProgression EMPTY = IntProgression.EMPTY;
		CharSequence input = sequence.input;
		int searchIndex = this.searchIndex;
		IntProgression prog;
		if (searchIndex < 0) {

			state = 0;
			range = null;
			return;

		} 
		else if (searchIndex > input.length()) {
			// A search index past the end emits the final range from start to the last index, then
			// sets searchIndex to -1 so the following call ends iteration.
			state = 1;
			prog = EMPTY;
			int b = this.start;
			int last = input.length() - 1;
			range = new IntProgression(b, last, 1);
			this.searchIndex = -1;
			return;
		}
		
		
		Pair pair = (Pair) sequence.finder.fold(input, this.searchIndex);
		if (pair == null) 
		{
			state = 1;
			prog = EMPTY;
			int b = this.start;
			int last = input.length() - 1;
			range = new IntProgression(b, last, 1);
			this.searchIndex = -1;
			return;
		}


        int index = ((Number) pair.first).intValue();
        int length = ((Number) pair.second).intValue();
        state = 1;
        prog = EMPTY;
        int b = this.start;
        if (index > Integer.MIN_VALUE) {
           prog = new IntProgression(b, index - 1, 1);
        }
        range = prog;
        this.start = index + length;
        // An empty match would be found again at the same index forever, so the search moves one
        // past it. For input "a,b" matching ",", the first call yields 0..0 and sets start to 2,
        // the next yields 2..2, and then iteration ends.
        this.searchIndex = this.start + (length == 0 ? 1 : 0);
	}

	public final boolean hasNext() {
		if (state == -1) computeNext();
		return state == 1;
	}

	public final IntProgression next() {
		if (state == -1) {
			computeNext();
		}
		if (state == 0) 
		{
			throw new NoSuchElementException();
		}
		IntProgression prog = range;
		range = null;
		state = -1;
		return prog;
	}

	public final void remove() {
		throw new UnsupportedOperationException("Operation is not supported for read-only collection");
	}
}
