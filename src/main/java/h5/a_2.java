package h5;

public abstract class a_2 {
}
