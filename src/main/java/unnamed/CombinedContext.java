/*
 * An immutable chain of context elements. Each node holds one KeyedEntry and a left context, and
 * the chain ends in a plain element on the far left. Lookups walk from the outermost element
 * leftward, while fold starts from the leftmost. minusKey rebuilds only the part of the chain that
 * changes. equals and hashCode ignore element order.
 */
package unnamed;

import java.io.Serializable;

public final class CombinedContext implements CoroutineContext, Serializable {
    public final CoroutineContext left;
    public final KeyedEntry element;

    public CombinedContext(CoroutineContext left, KeyedEntry element) {
        left.getClass();
        this.left = left;
        this.element = element;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof CombinedContext) {
                CombinedContext other = (CombinedContext) obj;
                // Counts start at 2 because a node has its own element plus at least one on its
                // left. Each further CombinedContext on the left adds one, so ((a, b), c) counts
                // 3.
                int thisSize = 2;
                CombinedContext current = other;
                int otherSize = 2;
                while (true) {
                    CoroutineContext left = current.left;
                    current = left instanceof CombinedContext ? (CombinedContext) left : null;
                    if (current == null) {
                        break;
                    }
                    otherSize++;
                }
                CombinedContext current2 = this;
                while (true) {
                    CoroutineContext left2 = current2.left;
                    current2 = left2 instanceof CombinedContext ? (CombinedContext) left2 : null;
                    if (current2 == null) {
                        break;
                    }
                    thisSize++;
                }
                if (otherSize != thisSize) {
                    return false;
                }
                CombinedContext current3 = this;
                boolean areEqual = true;
                // With equal sizes, finding each of this chain's elements in other, by key and
                // with an equal value, shows both hold the same elements. The leftmost
                // non-combined context is cast to KeyedEntry and checked last.
                while (true) {
                    KeyedEntry element = current3.element;
                    KeyedEntry found = other.get(element.getKey());
                    if (!CodeUtils.areEqual(found, element)) {
                        areEqual = false;
                        break;
                    }
                    CoroutineContext left3 = current3.left;
                    if (!(left3 instanceof CombinedContext)) {
                        left3.getClass();
                        KeyedEntry lastElement = (KeyedEntry) left3;
                        KeyedEntry lastFound = other.get(lastElement.getKey());
                        areEqual = CodeUtils.areEqual(lastFound, lastElement);
                        break;
                    } else {
                        current3 = (CombinedContext) left3;
                    }
                }
                if (areEqual) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return true;
    }

    @Override
    public final Object fold(Object initial, FoldFunction operation) {
        // The left part is folded first, so operation sees the leftmost element first and this
        // node's element last.
        return operation.fold(this.left.fold(initial, operation), this.element);
    }

    @Override
    public final KeyedEntry get(ContextKey key) {
        key.getClass();
        CombinedContext context = this;
        while (true) {
            // The outer element is checked before the left chain, so the match nearest the outside
            // wins.
            KeyedEntry result = context.element.get(key);
            if (result != null) {
                return result;
            }
            CoroutineContext next = context.left;
            if (next instanceof CombinedContext) {
                context = (CombinedContext) next;
            } else {
                return next.get(key);
            }
        }
    }

    @Override
    public final int hashCode() {
        // A sum does not depend on order, which matches equals ignoring order.
        return left.hashCode() + element.hashCode();
    }

    @Override
    public final CoroutineContext minusKey(ContextKey key) {
        key.getClass();
        KeyedEntry keyedEntry = element;
        KeyedEntry match = keyedEntry.get(key);
        CoroutineContext coroutineContext = left;
        // When this node's element matches the key, the node is dropped and left is returned as it
        // is.
        if (match != null) {
            return coroutineContext;
        }
        CoroutineContext newLeft = coroutineContext.minusKey(key);
        // An unchanged left means the key was not there, so this node is reused without
        // allocating.
        if (newLeft == coroutineContext) {
            return this;
        }
        // If the removal emptied the left side, the element is returned alone instead of being
        // paired with EmptyContext.
        if (newLeft == EmptyContext.INSTANCE) {
            return keyedEntry;
        }
        return new CombinedContext(newLeft, keyedEntry);
    }

    @Override
    public final String toString() {
        // The text TypedHandler builds from all elements is wrapped in square brackets.
        return "[" + (String) fold("", new TypedHandler((byte) 1)) + "]";
    }
}
