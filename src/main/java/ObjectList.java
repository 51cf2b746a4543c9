/**
 * Keeps an ordered, growable list of Sprite2 references in an array that starts with 500 slots,
 * where count marks how many leading slots are in use. Removal keeps the remaining order, and
 * clear only resets count.
 */
public final class ObjectList {

    public Sprite2[] items = new Sprite2[500];
    public int count;

    public final Sprite2 getItem(int idx) {
        return items[idx];
    }
    
    public final void add(Sprite2 o) {
        
        // A full array grows by 200 slots, so the 501st add makes it 700 long.
        if (count + 1 > items.length) {
            
            // grow array and copy items
            Sprite2[] newArray = new Sprite2[items.length + 200];
            System.arraycopy(items, 0, newArray, 0, count);
            items = null;
            items = newArray;
            
        }
        
        items[ count++ ] = o;
        
    }
    
    public final void remove(Sprite2 o) {
        
        if (count == 1) {
            count = 0;
            return;
        }
        
        // try to find the item in array
        int idx = -1;
        for (int i = 0; i < count; ++i) {
            if (items[i] == o) {
                idx = i;
                break;
            }
        }
        
        // item is in array, remove it
        if (idx != -1) {
            // Removal shifts the later items left by one, so removing b from [a, b, c] leaves [a,
            // c] with count 2.
            System.arraycopy(items, idx + 1, items, idx, count - (idx + 1));
            count--;
            
        }
        
    }
    
    public final void clear() {
        count = 0;
    }
    
}
