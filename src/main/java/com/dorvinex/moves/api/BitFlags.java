/*
 * Holds an int bit mask; hasFlag is true only when every bit of the argument is set, so 0 always
 * matches.
 */
package com.dorvinex.moves.api;

public class BitFlags {

    int flags;

    public BitFlags(int flags) {
        this.flags = flags;
    }

    public int getFlags() {
        return flags;
    }

    public boolean hasFlag(int someFlag){
        return ((flags & someFlag) == someFlag);
    }

    public void addFlag(int addFlag) {
        flags = flags | addFlag;
    }
}
