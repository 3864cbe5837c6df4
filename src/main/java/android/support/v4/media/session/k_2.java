package android.support.v4.media.session;

// One value holder of a StringDescriber chain.
public final class k_2 {
    public String b;
    public Object c;
    public k_2 d;

    public k_2(int kind) {
    }
}
