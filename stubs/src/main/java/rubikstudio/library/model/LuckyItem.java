// Stand-in for a LuckyWheel slice, with the field names its callers use: a label, c icon drawable id, d flag, e colour, f value text.
package rubikstudio.library.model;

public class LuckyItem {
    /** The label. */
    public String a;
    /** The icon's drawable resource id, 0 for none. */
    public int c;
    /** A flag the callers always leave false. */
    public boolean d;
    /** The slice colour. */
    public int e;
    /** The value the slice stands for, as text. */
    public String f;
}
