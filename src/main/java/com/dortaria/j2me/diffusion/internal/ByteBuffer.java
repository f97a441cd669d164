package com.dortaria.j2me.diffusion.internal;

/**
 * A byte buffer for CLDC, which has no java.nio. Position, limit, flip and clear mean what they
 * mean in java.nio, but a put ignores the limit, and one past the capacity grows the array.
 */
public class ByteBuffer {
    private byte[] theArray;
    private int thePosition = 0;
    private int theLimit;

    private ByteBuffer(int capacity) {
        theArray = new byte[capacity];
        theLimit = capacity;
    }

    public static ByteBuffer allocate(int capacity) {
        return new ByteBuffer(capacity);
    }

    public void put(byte b) {
        makeRoom(1);
        theArray[thePosition] = b;
        thePosition++;
    }

    public void put(byte[] bytes) {
        makeRoom(bytes.length);
        System.arraycopy(bytes, 0, theArray, thePosition, bytes.length);
        thePosition += bytes.length;
    }

    private void makeRoom(int count) {
        if (thePosition + count > theArray.length) {
            byte[] larger = new byte[Math.max(2 * theArray.length, thePosition + count)];
            System.arraycopy(theArray, 0, larger, 0, thePosition);
            theArray = larger;
        }
    }

    /**
     * Sets the limit to the current position and the position to zero, ready to read what was put.
     */
    public void flip() {
        theLimit = thePosition;
        thePosition = 0;
    }

    public int limit() {
        return theLimit;
    }

    public byte[] array() {
        return theArray;
    }

    /**
     * Sets the position to zero and the limit to the capacity; the bytes stay.
     */
    public void clear() {
        thePosition = 0;
        theLimit = theArray.length;
    }
}
