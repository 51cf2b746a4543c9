/*
 * Empty init, update and render hooks, plus a shared static util and an index.
 */
import javax.microedition.lcdui.Graphics;

public class Entity {

    public static Util util;
    public int index;

    public void init() {
    }

    public void update() {
    }

    public void render(final Graphics graphics) {
    }
}
