/*
 * Sorts a living entity into a ranged Capability record. Only Mob instances that pass m_6084_ are
 * checked, and three tests are tried: the item class of the m_21205_ stack, its registry id or
 * display name, and whether the mob implements RangedAttackMob. If any test matches, the result is
 * ready with UNBOUNDED shots, and the adapter label records which test matched.
 */
package com.example.teammanagement.cortex.strongpoint;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;

public final class RangedCapabilityResolverV1 {
    /**
     * Shot count used when ammunition isn't tracked; Integer.MAX_VALUE passes any "enough shots"
     * comparison.
     */
    public static final int UNBOUNDED = Integer.MAX_VALUE;

    private RangedCapabilityResolverV1() {}

    public enum AmmoBand { NONE, LOW, READY }
    public record Capability(boolean hasRangedWeapon, boolean canFire, AmmoBand ammoBand, int estimatedShots, String adapter) {
        public static Capability none() { return new Capability(false, false, AmmoBand.NONE, 0, "none"); }
        /**
         * All three conditions must hold, so a weapon that can't fire, or ammo in the LOW band, is
         * not ready.
         */
        public boolean ready() { return hasRangedWeapon && canFire && ammoBand == AmmoBand.READY; }
    }

    public static Capability resolve(LivingEntity entity) {
        if (!(entity instanceof Mob mob) || !mob.m_6084_()) return Capability.none();
        ItemStack main = mob.m_21205_();
        boolean vanillaWeapon = main.m_41720_() instanceof BowItem || main.m_41720_() instanceof CrossbowItem
                || main.m_41720_() instanceof ProjectileWeaponItem;

        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(main.m_41720_());
        // The namespace, path and display-name tests all sit behind id != null, so a null id
        // disables even the name test.
        boolean taczWeapon = id != null && ("tacz".equals(id.m_135827_())
                || id.m_135815_().contains("gun")
                || main.m_41778_().toLowerCase(Locale.ROOT).contains("gun"));

        boolean rangedAi = mob instanceof RangedAttackMob;
        // The adapter is "tacz_mob" whenever taczWeapon is true, even if a vanilla weapon or
        // RangedAttackMob also matched.
        if (vanillaWeapon || taczWeapon || rangedAi) {
            // Mob ammunition is not tracked, so any ranged mob counts as ready with unbounded shots.
            return new Capability(true, true, AmmoBand.READY, UNBOUNDED, taczWeapon ? "tacz_mob" : "vanilla_mob");
        }
        return Capability.none();
    }
}
