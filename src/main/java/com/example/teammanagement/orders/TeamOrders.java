package com.example.teammanagement.orders;

import com.example.teammanagement.cortex.strongpoint.StrongpointLeaseManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.phys.Vec3;

/**
 * The standing order of each team and who gave it. A player or commander order revokes the
 * team's strongpoint lease; an order from a strongpoint lease remembers that lease's id.
 */
public final class TeamOrders {
    private static final Map<Integer, StandingOrder> ORDERS = new ConcurrentHashMap<>();

    private TeamOrders() {}

    public enum Order { NONE, MOVE }
    public enum OrderSource { PLAYER, COMMANDER, STRONGPOINT }

    public static Order getOrder(int teamId) {
        StandingOrder order = ORDERS.get(teamId);
        return order == null ? Order.NONE : order.order();
    }

    /** Null when the team was never given an order. */
    public static OrderSource getLastOrderSource(int teamId) {
        StandingOrder order = ORDERS.get(teamId);
        return order == null ? null : order.source();
    }

    /**
     * The order is stored before the lease is revoked, so the revocation's clearFromStrongpoint
     * leaves it alone.
     */
    public static void setOrder(int teamId, Order order, OrderSource source, long tick) {
        ORDERS.put(teamId, new StandingOrder(order, source, null, null, tick));
        if (source == OrderSource.PLAYER) StrongpointLeaseManager.revokeForPlayerOrder(teamId, tick);
        else if (source == OrderSource.COMMANDER) StrongpointLeaseManager.revokeForCommanderOrder(teamId, tick);
    }

    public static void setFromStrongpoint(int teamId, UUID leaseId, Vec3 target, long tick) {
        ORDERS.put(teamId, new StandingOrder(Order.MOVE, OrderSource.STRONGPOINT, leaseId, target, tick));
    }

    /** Goes back to NONE only when the given lease set the standing order. */
    public static void clearFromStrongpoint(int teamId, UUID leaseId, long tick) {
        ORDERS.computeIfPresent(teamId, (id, order) -> leaseId != null && leaseId.equals(order.leaseId())
                ? new StandingOrder(Order.NONE, OrderSource.STRONGPOINT, null, null, tick) : order);
    }

    private record StandingOrder(Order order, OrderSource source, UUID leaseId, Vec3 target, long tick) { }
}
