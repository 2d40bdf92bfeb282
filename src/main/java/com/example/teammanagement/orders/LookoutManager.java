package com.example.teammanagement.orders;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.phys.Vec3;

/**
 * At most one lookout per team: stand at position and watch target. The commander id is the
 * player who posted it, or the lease id of a strongpoint lookout.
 */
public final class LookoutManager {
    private static final Map<Integer, LookoutOrder> LOOKOUTS = new ConcurrentHashMap<>();

    private LookoutManager() {}

    public static LookoutOrder get(int teamId) { return LOOKOUTS.get(teamId); }
    public static void set(int teamId, LookoutOrder order) { LOOKOUTS.put(teamId, order); }
    public static void clear(int teamId) { LOOKOUTS.remove(teamId); }
    public static void clear() { LOOKOUTS.clear(); }

    public static final class LookoutOrder {
        public final UUID commanderUUID;
        public final Vec3 position;
        public final Vec3 target;

        public LookoutOrder(UUID commanderUUID, Vec3 position, Vec3 target) {
            this.commanderUUID = commanderUUID;
            this.position = position;
            this.target = target;
        }
    }
}
