// Stand-in for the host platform's class kd.bos.dataentity.TypesContainer.
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates objects of classes given by name (plug-ins and services).
 */
public class TypesContainer {

	private static final Map<String, Object> SINGLETONS = new ConcurrentHashMap<>();

	private TypesContainer() {
	}

	/** A new instance of the named class, made with its no-argument constructor. */
	public static Object createInstance(String className) {
		try {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			if (loader == null) {
				loader = TypesContainer.class.getClassLoader();
			}
			return Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | LinkageError e) {
			throw new IllegalStateException("Cannot create an instance of " + className, e);
		}
	}

	/** One shared instance per class name, created on first use. */
	public static Object getOrRegisterSingletonInstance(String className) {
		return SINGLETONS.computeIfAbsent(className, TypesContainer::createInstance);
	}
}
