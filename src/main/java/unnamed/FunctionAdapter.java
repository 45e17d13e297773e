/*
 * Serves as either a task or a search function, with the type byte choosing the branch. As a task
 * it returns a set of asset file names, either collected fresh or read from the server's lazy
 * cache. As a fold function it searches a CharSequence from a start index. It returns a Pair of
 * match index and match length, or null, which is the shape MatchIterator expects from its finder.
 */
package unnamed;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

public final class FunctionAdapter implements Task, FoldFunction {
	public final byte type;
    public final Object target;

    public FunctionAdapter(Object target, byte type) {
        this.type = type;
        this.target = target;
    }

    public final Object call() {
        byte type = this.type;
        Object target = this.target;

        switch (type) {
            case 0:
                AssetLoader loader = (AssetLoader) target;
                // A new set is built on every call and filled from the "controller" asset folder.
                HashSet<String> files = new HashSet<>();
                loader.collectAssetFiles("controller", "", files);
                return files;
            default:
                HttpServer server = (HttpServer) target;
                SafeLazy cache = (SafeLazy) server.assets.cache;
                Object value = cache.getValue();
                return (Set) value;
        }
    }

    public final Object fold(Object current, Object next) {
		Pair result = null;
		Object target = this.target;
		switch (this.type) {
			case 2: {
				CharSequence input = (CharSequence) current;
				int startIndex = (Integer) next;
				char[] chars = (char[]) target;

				// Case-sensitive search for the first position holding any of the chars; each hit
				// is reported with length 1.
				int index = StringsKt.indexOfAnyChar(input, chars, startIndex, false);
				if (index >= 0) {
					result = new Pair(index, 1);
				}
				return result;
			}

			default: {
				List strings = (List) target;
				CharSequence input = (CharSequence) current;
				int startIndex = (Integer) next;
				Pair match = null;

				// A single string uses a direct substring search instead of the per-position scan
				// below.
				if (strings.size() == 1) {
					int size = strings.size();
					if (size == 0) {
						throw new NoSuchElementException("List is empty.");
					}
					if (size != 1) {
						throw new IllegalArgumentException("List has more than one element.");
					}
					String single = (String) strings.get(0);
					int index = StringsKt.indexOfString(input, single, startIndex, false);
					if (index >= 0) {
						match = new Pair(index, single);
					}
				} else {
					if (startIndex < 0) {
						startIndex = 0;
					}
					// Each position from startIndex, clamped to 0, up to the progression's last
					// value is tried in turn, so the earliest position wins.
					IntProgression indices = new IntProgression(startIndex, input.length(), 1);
					int endIndex = indices.last;

					if (input instanceof String) {
						if (startIndex <= endIndex) {
							while (true) {
								Iterator iterator = strings.iterator();
								String found = null;
								while (iterator.hasNext()) {
									String candidate = (String) iterator.next();
									// At one position the first matching string in list order
									// wins. For ["ab", "a"] on "xab" from 0, position 0 fails and
									// position 1 matches "ab", giving (1, 2). regionMatches is
									// false when the candidate would run past the end.
									if (candidate.regionMatches(0, (String) input, startIndex, candidate.length())) {
										found = candidate;
										break;
									}
								}

								if (found != null) {
									match = new Pair(startIndex, found);
									break;
								}

								if (startIndex == endIndex) {
									break;
								}

								++startIndex;
							}
						}
					} else {
						if (startIndex <= endIndex) {
							while (true) {
								Iterator iterator = strings.iterator();
								String found = null;
								while (iterator.hasNext()) {
									String candidate = (String) iterator.next();
									if (StringsKt.regionMatchesChars(candidate, 0, input, startIndex, candidate.length(), false)) {
										found = candidate;
										break;
									}
								}

								if (found != null) {
									match = new Pair(startIndex, found);
									break;
								}

								if (startIndex == endIndex) {
									break;
								}

								++startIndex;
							}
						}
					}
				}

				// Report the match as its start index and the length of the matched string.
				if (match != null) {
					Object first = match.first;
					Integer length = ((String) match.second).length();
					result = new Pair(first, length);
				}
				return result;
			}
		}
    }
}
