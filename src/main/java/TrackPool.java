/**
 * Fixed pool of 10 sound voices using the same free-list and in-use-bit scheme as EntityPool.
 */
public class TrackPool {
    byte[] baseNotes = new byte[8];
    byte[] instruments = new byte[8];
    byte[] volumes = new byte[8];
    int[] startX = new int[10],
            endX = new int[10];
    byte kinds[] = new byte[10],
            tones[] = new byte[10],
            phases[] = new byte[10];
    boolean reversed[] = new boolean[10];
    int directions[] = new int[10];
    int[] timers = new int[10];
    byte levels[] = new byte[10],
            lengths[] = new byte[10];
    byte head, tail, freeHead;
    byte next[] = new byte[10],
            prev[] = new byte[10];
    byte count;

    /**
     * Per-kind defaults for kinds 0..7; allocate indexes these by kind, so kind must stay below 8.
     */
    public TrackPool() {
        volumes[0] = 30;
        baseNotes[0] = 0;
        instruments[0] = 3;
        volumes[1] = 50;
        baseNotes[1] = 4;
        instruments[1] = 4;
        volumes[2] = 50;
        baseNotes[2] = 5;
        instruments[2] = 6;
        volumes[3] = 50;
        baseNotes[3] = 8;
        instruments[3] = 9;
        volumes[4] = 40;
        baseNotes[4] = 7;
        instruments[4] = 7;
        volumes[5] = 5;
        baseNotes[5] = 10;
        instruments[5] = 10;
        volumes[6] = 5;
        baseNotes[6] = 11;
        instruments[6] = 11;
        volumes[7] = 30;
        baseNotes[7] = 0;
        instruments[7] = 0;
    }

    public void reset() {
        head = (byte) -1;
        tail = (byte) -1;
        freeHead = (byte) 0;
        count = 0;
        for (int i = 0; i < 10; i++) {
            next[i] = (byte) (i + 1);
            prev[i] = (byte) -1;
        }
    }

    public void allocate(byte kind, int start, int end, boolean reversed) {
        // A full pool silently drops the request; nothing is returned.
        if (count >= 10 || freeHead >= 10) return;
        byte slot = freeHead;
        freeHead = (byte) (next[slot] & 0x7f);
        if (count == 0) head = slot;
        prev[slot] = tail;
        tail = slot;
        // high bit marks the slot as in use
        next[slot] |= 0xffffff80;
        kinds[slot] = kind;
        startX[slot] = start;
        endX[slot] = end;
        this.reversed[slot] = reversed;
        phases[slot] = 0;
        tones[slot] = baseNotes[kind];
        levels[slot] = volumes[kind];
        // Integer division by 12, e.g. end 50 gives length 4.
        lengths[slot] = (byte) (end / 12);
        timers[slot] = 0;
        // Kind 0 steps by 3, kind 7 does not move, and all other kinds step by 2; reversed flips
        // the sign.
        if (kind == 0) directions[slot] = 3;
        else if (kind == 7) directions[slot] = 0;
        else directions[slot] = 2;
        if (reversed) directions[slot] = -directions[slot];
        count++;
    }

    public void free(byte slot) {
        // Out-of-range or already-free slots are ignored.
        if (slot < 0 || slot >= 10 || (next[slot] & 0xffffff80) != 0xffffff80) {
            return;
        }
        if (slot == head) head = (byte) (next[slot] & 0x7f);
        if (slot == tail) tail = prev[slot];
        if (prev[slot] < 10 && prev[slot] != -1) next[prev[slot]] = next[slot];
        if ((next[slot] & 0x7f) < 10) prev[(next[slot] & 0x7f)] = prev[slot];
        next[slot] = freeHead;
        prev[slot] = (byte) -1;
        freeHead = slot;
        // Rewrites the tail's link to the freed slot with the in-use bit kept set, the same way
        // EntityPool does.
        if (tail < 10 && tail != -1) next[tail] = (byte) (0xffffff80 | slot);
        next[slot] = (byte) (next[slot] & 0x7f);
        count--;
    }
}
