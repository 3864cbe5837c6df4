/*
 * FutureWrapper subtype; the fast-path failure lookup returns a cause only for instances of this
 * class.
 */
package futures;

public class FutureCompletion extends FutureWrapper {
}
