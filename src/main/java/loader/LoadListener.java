/*
 * Marker interface for objects that receive loader results; it declares no methods.
 */
package loader;

public interface LoadListener {
}
