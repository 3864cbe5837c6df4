/*
 * Contract for one step that loads a value, transforms it with apply, then hands deliver either a
 * result or a TaskException failure.
 */
package async;

import exceptions.TaskException;

public interface AsyncFunction {
    Object load() throws Exception;

    Object apply(Object input) throws Exception;

    void deliver(Object result, TaskException failure) throws TaskException;
}
