package javax.a;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Collection;

import javax.a.a.l;

public abstract class a_2 implements Closeable {
    /**
     * Static factory. The caller owns the returned Closeable and must close it.
     */
    public static a_2 a(InetAddress address, String name) throws IOException {
        return new l(address, name);
    }

    public abstract d a(String type, String name);

    public abstract void a();

    public abstract void a(String type, e listener);

    public abstract void b(String type, e listener);

    public interface a {
        void a(a_2 mdns, Collection<d> services);
    }
}
