/*
 * Plain holder for a screen's id, name and class name.
 */
package measurement;

public class ScreenState {
    public long id;
    public String name;
    public String className;
}
