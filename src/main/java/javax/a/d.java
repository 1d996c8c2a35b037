/*
 * Abstract base declaring abstract methods, with shallow cloning routed through r and a nested
 * enum of five constants.
 */
package javax.a;

import java.net.Inet4Address;
import java.net.Inet6Address;

public abstract class d implements Cloneable {
    public static final byte[] a_4 = new byte[0];

    public abstract boolean a();

    public abstract byte[] a(String name);

    public abstract String b();

    public abstract String c();

    @Override
    public Object clone() {
        // clone delegates to r, so a subclass overriding r changes clone as well.
        return r();
    }

    public abstract String d();

    public abstract String e();

    @Deprecated
    public abstract String f();

    public abstract Inet4Address[] g();

    public abstract Inet6Address[] h();

    public abstract int i();

    public abstract int j();

    public abstract int k();

    public abstract byte[] l();

    public abstract boolean m();

    public abstract String n();

    public abstract String o();

    public abstract String p();

    public abstract String q();

    public d r() {
        try {
            // Object.clone copies fields shallowly; because d implements Cloneable, the catch is
            // not reached and r does not return null.
            return (d) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    public enum a {
        Domain,
        Protocol,
        Application,
        Instance,
        Subtype
    }
}
