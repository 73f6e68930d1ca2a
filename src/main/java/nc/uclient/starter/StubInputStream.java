package nc.uclient.starter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads the applet stub that the application server sends. Only the classes that a stub is made
 * of are resolved: the client's own (nc.*), those of java.lang and java.util, and their arrays.
 */
public class StubInputStream extends ObjectInputStream {

  public StubInputStream(InputStream in) throws IOException {
    super(in);
  }

  protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
    if (!desc.getName().matches("\\[+[ZBCSIJFD]|(\\[+L)?(nc|java\\.lang|java\\.util)\\..*")) {
      throw new InvalidClassException(desc.getName(), "not part of an applet stub");
    }
    return super.resolveClass(desc);
  }
}
