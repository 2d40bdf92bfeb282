// Stand-in for Minecraft's RangedAttackMob marker: a mob whose AI attacks from range.
package net.minecraft.world.entity.monster;

public interface RangedAttackMob {
}
