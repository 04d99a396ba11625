/**
 * Fixed pool of 10 shots and beams using the same free-list and in-use-bit scheme as EntityPool.
 */
public class TrackPool {
    /**
     * Per-kind tables for 8 kinds, indexed by the kind passed to allocate, so kinds run 0..7.
     */
    byte[] firstFrame = new byte[8];
    byte[] lastFrame = new byte[8];
    byte[] lifetime = new byte[8];
    /**
     * Per-shot state indexed by pool slot 0..9.
     */
    int[] xPos = new int[10],
            yPos = new int[10];
    byte kinds[] = new byte[10],
            frame[] = new byte[10],
            tick[] = new byte[10];
    boolean flipped[] = new boolean[10];
    int speedX[] = new int[10];
    int[] speedY = new int[10];
    byte life[] = new byte[10],
            startRow[] = new byte[10];
    /**
     * head and tail are -1 when the live list is empty, and a freeHead of 10 or more means no slot
     * is free.
     */
    byte head, tail, freeHead;
    byte next[] = new byte[10],
            prev[] = new byte[10];
    byte count;

    public TrackPool() {
        // Each kind gets a lifetime and a first-to-last frame range, e.g. kind 0 lives 30 ticks
        // with frames 0 to 3; allocate copies lifetime into life and the first frame into frame.
        lifetime[0] = 30;
        firstFrame[0] = 0;
        lastFrame[0] = 3;
        lifetime[1] = 50;
        firstFrame[1] = 4;
        lastFrame[1] = 4;
        lifetime[2] = 50;
        firstFrame[2] = 5;
        lastFrame[2] = 6;
        lifetime[3] = 50;
        firstFrame[3] = 8;
        lastFrame[3] = 9;
        lifetime[4] = 40;
        firstFrame[4] = 7;
        lastFrame[4] = 7;
        lifetime[5] = 5;
        firstFrame[5] = 10;
        lastFrame[5] = 10;
        lifetime[6] = 5;
        firstFrame[6] = 11;
        lastFrame[6] = 11;
        lifetime[7] = 30;
        firstFrame[7] = 0;
        lastFrame[7] = 0;
    }

    public void reset() {
        head = -1;
        tail = -1;
        freeHead = 0;
        count = 0;
        for (int i = 0; i < 10; i++) {
            // Chains slots 0..9 into the free list, and slot 9 points to 10 to end it.
            next[i] = (byte) (i + 1);
            prev[i] = -1;
        }
    }

    public void allocate(byte kind, int x, int y, boolean flipped) {
        // Unlike EntityPool.allocate this returns nothing, so a shot requested while all 10 slots
        // are in use is dropped without notice.
        if (count >= 10 || freeHead >= 10) return;
        byte slot = freeHead;
        freeHead = (byte) (next[slot] & 0x7f);
        if (count == 0) head = slot;
        prev[slot] = tail;
        tail = slot;
        // high bit marks the slot as in use
        next[slot] |= 0xffffff80;
        kinds[slot] = kind;
        xPos[slot] = x;
        yPos[slot] = y;
        this.flipped[slot] = flipped;
        tick[slot] = 0;
        frame[slot] = firstFrame[kind];
        life[slot] = lifetime[kind];
        // The tile row the shot starts in: integer division by 12, e.g. y 50 gives row 4.
        startRow[slot] = (byte) (y / 12);
        speedY[slot] = 0;
        // Kind 0 steps by 3, kind 7 does not move, and all other kinds step by 2; flipped turns
        // the sign.
        if (kind == 0) speedX[slot] = 3;
        else if (kind == 7) speedX[slot] = 0;
        else speedX[slot] = 2;
        if (flipped) speedX[slot] = -speedX[slot];
        count++;
    }

    public void free(byte slot) {
        // Out-of-range and already-free slots are ignored.
        if (slot < 0 || slot >= 10 || (next[slot] & 0xffffff80) != 0xffffff80) {
            return;
        }
        if (slot == head) head = (byte) (next[slot] & 0x7f);
        if (slot == tail) tail = prev[slot];
        if (prev[slot] < 10 && prev[slot] != -1) next[prev[slot]] = next[slot];
        if ((next[slot] & 0x7f) < 10) prev[(next[slot] & 0x7f)] = prev[slot];
        next[slot] = freeHead;
        prev[slot] = -1;
        freeHead = slot;
        if (tail < 10 && tail != -1) next[tail] = (byte) (0xffffff80 | slot);
        next[slot] = (byte) (next[slot] & 0x7f);
        // count is the number of live shots, which allocate checks against 10.
        count--;
    }
}
