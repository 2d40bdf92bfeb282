/*
 * Keeps downed entity ids in a concurrent set that setDowned adds to or removes from, and isDowned
 * checks an entity's m_20148_ value against it. isEnabled only reads the switch.
 */
package com.example.teammanagement.downed;

import com.example.teammanagement.config.TeamConfig;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.LivingEntity;

/**
 * Tracks downed entities by id. The whole mechanic follows the downedEnabled switch.
 */
public final class DownedManager {
    private static final Set<UUID> DOWNED = ConcurrentHashMap.newKeySet();

    private DownedManager() {}

    public static boolean isEnabled() { return TeamConfig.COMMON.downedEnabled.get(); }

    public static boolean isDowned(LivingEntity entity) {
        // A null entity reads as not downed.
        return entity != null && DOWNED.contains(entity.m_20148_());
    }

    public static void setDowned(UUID entityId, boolean downed) {
        if (downed) DOWNED.add(entityId);
        else DOWNED.remove(entityId);
    }
}
