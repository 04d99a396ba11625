/*
 * Keeps up to 11 live entities in fixed parallel arrays, using per-type templates for 5 types that
 * are filled from 22-byte records in the s.pak resource. The constructor loads records 0 and 4
 * into template slots 0 and 4, and loadEntry can refill any template slot later. reset must run
 * before allocate, because it builds the free list. allocate pops a free slot, appends it to the
 * live list and copies the type's template values into it, and free gives the slot back. setFrame
 * switches a live slot's state and reloads its frame and speeds from the template.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class EntityPool {
    Image[] images;

    /**
     * Per-type template tables, indexed by the type id passed to allocate, so that id must be
     * 0..4.
     */
    byte[] kind = new byte[5],
            width = new byte[5],
            height = new byte[5],
            startEnergy = new byte[5],
            lastFrame = new byte[5],
            shade = new byte[5],
            altitude = new byte[5],
            attributes = new byte[5],
            delay = new byte[5],
            shotKind = new byte[5],
            dashSpeed = new byte[5],
            shotX = new byte[5],
            offsetX[] = new byte[5][3],
            offsetY[] = new byte[5][3],
            frames[] = new byte[5][8];
    /**
     * From here on, per-entity state is indexed by pool slot 0..10.
     */
    int xPos[] = new int[11],
            yPos[] = new int[11];
    byte typeIds[] = new byte[11],
            states[] = new byte[11],
            frameIndex[] = new byte[11],
            tick[] = new byte[11];
    boolean flipped[] = new boolean[11];
    byte timer[] = new byte[11],
            energy[] = new byte[11],
            hits[] = new byte[11];
    int[] speedX = new int[11];
    int[] speedY = new int[11];
    byte wait[] = new byte[11],
            phase[] = new byte[11],
            fireTimer[] = new byte[11],
            vy[] = new byte[11],
            blinkTimer[] = new byte[11],
            wanderTimer[] = new byte[11],
            cooldown[] = new byte[11],
            restTimer[] = new byte[11];
    short spawnTimer[] = new short[11];
    /**
     * head and tail are the ends of the live list and are -1 when it is empty; freeHead is the
     * next free slot, and 11 or more means none is left.
     */
    byte head, tail, freeHead;
    /**
     * The low seven bits of next hold the following slot index, and the high bit is set while the
     * slot is in use, which free checks before unlinking.
     */
    byte[] next = new byte[11];
    byte[] prev = new byte[11];
    /**
     * size counts live slots, while activeCount leaves out those whose type has kind 6.
     */
    byte player, boss, tortoise, size, activeCount;

    public EntityPool() {
        loadEntry(0, 0);
        loadEntry(4, 4);
    }

    // Each record in s.pak is 22 bytes long
    public void loadEntry(int entry, int slot) {
        InputStream paks = null;
        try {
            paks = getClass().getResourceAsStream("/s.pak");
            if (paks != null) {
                int base = entry * 22;
                // Reaches the record by reading one byte at a time, e.g. entry 4 skips 88 bytes; 8
                // header bytes, 6 offsets and 8 frame bytes make up each record.
                for (int i = 0; i < base; i++) paks.read();
                kind[slot] = (byte) paks.read();
                width[slot] = (byte) paks.read();
                height[slot] = (byte) paks.read();
                // Byte 3 packs two nibbles: the low nibble goes to startEnergy and the high nibble to
                // lastFrame, e.g. 0x2A gives startEnergy 10 and lastFrame 2.
                int packed0 = paks.read();
                startEnergy[slot] = (byte) (packed0 & 0xf);
                lastFrame[slot] = (byte) ((packed0 & 0xf0) >> 4);
                int packed1 = paks.read();
                // shade and altitude become the entity's speedX and speedY each time setFrame
                // runs.
                shade[slot] = (byte) (packed1 & 0xf);
                altitude[slot] = (byte) ((packed1 & 0xf0) >> 4);
                attributes[slot] = (byte) paks.read();
                int packed2 = paks.read();
                // Only the low three bits count, so delay always lands in 23..30, e.g. packed2
                // 0x0D gives 5+23=28 and shotKind 1.
                delay[slot] = (byte) ((packed2 & 7) + 23);
                // Bits 3..5 give shotKind a range of 0..7.
                shotKind[slot] = (byte) ((packed2 & 0x38) >> 3);
                int packed3 = paks.read();
                dashSpeed[slot] = (byte) (packed3 & 0xf);
                shotX[slot] = (byte) ((packed3 & 0xf0) >> 4);
                offsetX[slot][0] = (byte) paks.read();
                offsetX[slot][1] = (byte) paks.read();
                offsetX[slot][2] = (byte) paks.read();
                offsetY[slot][0] = (byte) paks.read();
                offsetY[slot][1] = (byte) paks.read();
                offsetY[slot][2] = (byte) paks.read();
                // One frame byte per state; setFrame keeps only the low nibble of the chosen byte.
                frames[slot][0] = (byte) paks.read();
                frames[slot][1] = (byte) paks.read();
                frames[slot][2] = (byte) paks.read();
                frames[slot][3] = (byte) paks.read();
                frames[slot][4] = (byte) paks.read();
                frames[slot][5] = (byte) paks.read();
                frames[slot][6] = (byte) paks.read();
                frames[slot][7] = (byte) paks.read();
                paks.close();
            }
        } catch (IOException e) {
            // A read error returns before the entry 0x10 override and keeps any fields already
            // read.
            return;
        }
        // Entry 0x10 replaces the 23..30 delay with 5, and this also runs when the resource is
        // absent.
        if (entry == 0x10) {
            delay[slot] = 5;
        }
        paks = null;
    }

    public void reset() {
        // next[i] = i+1 chains every slot into the free list in order, and slot 10 points to 11,
        // which ends the chain.
        head = -1;
        tail = -1;
        freeHead = 0;
        size = activeCount = 0;
        for (int i = 0; i < 11; i++) {
            next[i] = (byte) (i + 1);
            prev[i] = -1;
        }
    }

    public byte allocate(byte type, int x, int y, boolean flipped) {
        // Returns -1 when full, so callers must check the result before using it as an index.
        if (size >= 11 || freeHead >= 11) return -1;
        byte slot = freeHead;
        // Masks off the in-use bit to read the free-list successor.
        freeHead = (byte) (next[slot] & 0x7f);
        if (size == 0) head = slot;
        prev[slot] = tail;
        tail = slot;
        // high bit marks the slot as in use
        next[slot] |= 0xffffff80;
        typeIds[slot] = type;
        xPos[slot] = x;
        yPos[slot] = y;
        this.flipped[slot] = flipped;
        energy[slot] = startEnergy[type];
        hits[slot] = 0;
        phase[slot] = 0;
        fireTimer[slot] = vy[slot] = blinkTimer[slot] = wanderTimer[slot] = cooldown[slot] = timer[slot] = 0;
        // Slots start their spawn timers 8 frames apart, e.g. slot 3 at 24.
        spawnTimer[slot] = (short) (slot << 3);
        restTimer[slot] = 0;

        // setFrame overwrites speedY, so the speedY set in each branch must come after it.
        if (kind[type] == 4) {
            setFrame(slot, (byte) 3);
            speedY[slot] = 1;
            wait[slot] = 0;
        } else {
            setFrame(slot, (byte) 0);
            if (kind[type] == 5 && (attributes[type] & 8) == 0) {
                speedY[slot] = 0;
                wanderTimer[slot] = 1;
            }
        }
        // Kind 6 sets state 2 directly, so its frame and speeds stay as setFrame left them for
        // state 0.
        if (kind[type] == 6) {
            states[slot] = (byte) 2;
            energy[slot] = 100;
            wait[slot] = 0;
        } else if (kind[type] == 2) {
            restTimer[slot] = 8;
        }
        size++;
        if (kind[type] != 6) activeCount++;
        return slot;
    }

    public void free(byte slot) {
        // Out-of-range slots and slots without the in-use bit are ignored, so a second free of the
        // same slot does nothing.
        if (slot < 0 || slot >= 11 || (next[slot] & 0xffffff80) != 0xffffff80) return;
        if (slot == head) head = (byte) (next[slot] & 0x7f);
        if (slot == tail) tail = prev[slot];
        if (prev[slot] < 11 && prev[slot] != -1) next[prev[slot]] = next[slot];
        if ((next[slot] & 0x7f) < 11) prev[(next[slot] & 0x7f)] = prev[slot];
        // Pushes the slot onto the front of the free list.
        next[slot] = freeHead;
        prev[slot] = -1;
        freeHead = slot;
        if (tail < 11 && tail != -1) next[tail] = (byte) (0xffffff80 | slot);
        next[slot] = (byte) (next[slot] & 0x7f);
        size--;
        // free does not look at the kind, so activeCount is only clamped to size.
        if (activeCount > size) activeCount = size;
    }

    /**
     * state must be 0..7 because it indexes the eight frame bytes of the slot's type, e.g. a frame
     * byte 0x35 gives frameIndex 5; the speeds set here overwrite any speed set before the call.
     */
    public void setFrame(int slot, byte state) {
        states[slot] = state;
        frameIndex[slot] = (byte) (frames[typeIds[slot]][state] & 0xf);
        tick[slot] = 0;
        speedX[slot] = shade[typeIds[slot]];
        speedY[slot] = altitude[typeIds[slot]];
    }
}
