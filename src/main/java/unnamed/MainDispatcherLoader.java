/*
 * Picks the main dispatcher once, when the class is first loaded, and keeps it in MAIN_DISPATCHER.
 * Candidate factories come from a fixed list holding the Android factory and are wrapped and
 * copied into a list. The factory with the highest load priority then creates the dispatcher from
 * that list.
 */
package unnamed;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceConfigurationError;

import kotlinx.coroutines.android.AndroidDispatcherFactory;

public abstract class MainDispatcherLoader {

	public static final MainDispatcherBase MAIN_DISPATCHER;

	static {
		MainDispatcherBase dispatcher = null;

		String fastLoader = null;
		try {
			fastLoader = System.getProperty("kotlinx.coroutines.fast.service.loader");
		} catch (SecurityException e) {
			// Ignore
		}
		if (fastLoader != null) {
			Boolean.parseBoolean(fastLoader);
		}

		Iterator iterator;
		try {
			iterator = Arrays.asList(new MainDispatcherFactory[]{ new AndroidDispatcherFactory()}).iterator();
		}
		catch (Throwable error) {
			throw new ServiceConfigurationError(error.getMessage(), error);
		}
		ServiceIterator services = new ServiceIterator(iterator);
		List factories = ListUtils.toList(new ServiceListWrapper(services));

		// Pick the factory with the highest load priority.
		Iterator factoryIterator = factories.iterator();
		Object best;
		if (!factoryIterator.hasNext()) {
			best = null;
		} else {
			best = factoryIterator.next();
			if (factoryIterator.hasNext()) {
				int bestPriority = ((MainDispatcherFactory) best).getLoadPriority();
				do {
					Object candidate = factoryIterator.next();
					int priority = ((MainDispatcherFactory) candidate).getLoadPriority();
					// Strict comparison keeps the earliest factory on ties: priorities 0, 2, 2
					// pick the second.
					if (bestPriority < priority) {
						best = candidate;
						bestPriority = priority;
					}
				} while (factoryIterator.hasNext());
			}
		}

		MainDispatcherFactory factory = (MainDispatcherFactory) best;
		if (factory != null) {
			try {
				dispatcher = factory.createDispatcher(factories);
			} catch (Throwable error) {
				// A failure in createDispatcher propagates out of the static initializer, so the
				// class cannot be loaded.
				factory.hintOnError();
				throw error;
			}
		}

		// An empty factory list ends here, as does a factory that returns null.
		if (dispatcher == null) {
			throw new IllegalStateException("Module with the Main dispatcher is missing. Add dependency providing the Main dispatcher, e.g. 'kotlinx-coroutines-android' and ensure it has the same version as 'kotlinx-coroutines-core'");
		}

		MAIN_DISPATCHER = dispatcher;
	}

}
