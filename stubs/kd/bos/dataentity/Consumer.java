// Stand-in for the host platform's class kd.bos.dataentity.Consumer.
package kd.bos.dataentity;

/**
 * An action on one value.
 */
@FunctionalInterface
public interface Consumer<T> {

	void accept(T value);
}
