/*
 * A single-method callback that takes one Object and returns one Object.
 */
package callback;

public interface Callback {
    Object call(Object argument);
}
