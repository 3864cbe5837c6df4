/*
 * Type with no methods; TriggerManager keeps one in a field.
 */
package measurement;

public interface EventInterceptor {
}
