/*
 * Mutable input record: type 1 carries a key bitmask, type 8 pointer coordinates.
 */
package game.ui;

public final class UiEvent {
    public int type;
    public int x;
    public int y;
    public int keys;

    public UiEvent(int type, int keys, int x, int y) {
        this.type = type;
        this.keys = keys;
        this.x = x;
        this.y = y;
    }
}
