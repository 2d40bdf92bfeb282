// Stand-in for Minecraft's NBT Tag: what a compound or a list holds.
package net.minecraft.nbt;

public interface Tag {
    /** getId: 9 for a list, 10 for a compound */
    byte m_7060_();
}
