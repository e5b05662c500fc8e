/*
 * Plain mutable rectangle: the left and top corner plus width and height.
 */
package unnamed;

public class Rect {

    public int left;
    public int top;
    public int width;
    public int height;
}
