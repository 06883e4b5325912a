// Stand-in for the np.dcc.protect native protector (not served by any registry): the real one
// binds a class's hidden native methods; this one binds nothing.
package np.dcc.protect;

public class EntryPoint {

    public static void stub(int id) {
    }
}
