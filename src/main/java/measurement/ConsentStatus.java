/*
 * Three states of a consent type; UNINITIALIZED stands for no setting at all.
 */
package measurement;

public enum ConsentStatus {
    UNINITIALIZED, GRANTED, DENIED
}
