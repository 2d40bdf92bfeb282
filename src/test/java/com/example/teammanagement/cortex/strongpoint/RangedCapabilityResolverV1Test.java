/*
 * Checks which ranged adapter RangedCapabilityResolverV1 reports for an entity, judged from its
 * main-hand item and whether it is a ranged-attack mob, and that only living mobs get one.
 */
package com.example.teammanagement.cortex.strongpoint;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.*;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.item.*;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

class RangedCapabilityResolverV1Test {
    static final Level L = new Level(Level.f_46428_);

    /**
     * Implements RangedAttackMob, so it counts as ranged without a ranged item.
     */
    static class Archer extends Mob implements RangedAttackMob {
        Archer() { super(L); }
    }

    /**
     * Equips the item, resolves, and asserts that ready is true exactly when the adapter is not
     * "none", so every case below also checks readiness.
     */
    static String adapter(LivingEntity e, Item item) {
        e.setMainHandItem(new ItemStack(item));
        var c = RangedCapabilityResolverV1.resolve(e);
        assertEquals(!c.adapter().equals("none"), c.ready());
        return c.adapter();
    }

    @Test
    void resolvesFromHandAndAiForLivingMobsOnly() {
        // A plain Item registered under the tacz namespace, so the tacz_mob result can only come
        // from the item's registry id.
        Item gun = BuiltInRegistries.f_257033_.register(new ResourceLocation("tacz", "modern_kinetic_gun"), new Item());
        Mob dead = new Mob(L);
        // Health 0, so the bow below must not make it ranged.
        dead.m_21153_(0);
        assertEquals("vanilla_mob", adapter(new Mob(L), new BowItem()));
        assertEquals("vanilla_mob", adapter(new Mob(L), new CrossbowItem()));
        assertEquals("tacz_mob", adapter(new Mob(L), gun));
        assertEquals("vanilla_mob", adapter(new Archer(), new Item()));
        // A LivingEntity that is not a Mob gets no adapter even with a bow.
        assertEquals("none", adapter(new LivingEntity(L), new BowItem()));
        assertEquals("none", adapter(dead, new BowItem()));
        assertEquals("none", adapter(new Mob(L), new Item()));
    }
}
