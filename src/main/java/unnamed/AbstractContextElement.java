/*
 * Acts as a context that holds only itself, so lookups and removals test against its single key.
 */
package unnamed;

public abstract class AbstractContextElement implements KeyedEntry {

	private final ContextKey key;

	public AbstractContextElement(ContextKey key) {
		this.key = key;
	}

	public <E extends KeyedEntry> E get(ContextKey key) {
		if (CodeUtils.areEqual(this.getKey(), key)) {
			return (E) this;
		}
		return null;
	}

	/**
	 * With one element, folding is a single call of operation with the initial value and this.
	 */
	public <R> R fold(R initial, FoldFunction operation) {
		return (R) operation.fold(initial, this);
	}

	public CoroutineContext plus(CoroutineContext context) {
		if (context == EmptyContext.INSTANCE) {
			return this;
		} 


		// Otherwise the other context is folded starting from this element, which merges its
		// elements in one at a time.
		return (CoroutineContext )(context.fold((Object) this, (FoldFunction )(new TypedHandler((byte) 2))));
	}

	public CoroutineContext minusKey(ContextKey key) {
		if (CodeUtils.areEqual(this.getKey(), key)) {
			 return EmptyContext.INSTANCE;
		}
		return this;
  	}

  	public ContextKey getKey() {
    	return this.key;
  	}
	
}
