/*
 * Hurt events become battlefield evidence, the end of each server-level tick drives the
 * strongpoint planner, and server stop empties the static stores. When a team member is hurt by an
 * entity from another team, an AcceptedObservation goes to TeamBattlefieldMemory, keyed by team id
 * and a string taken from the victim's level; StrongpointTacticalRuntime.tick later runs on each
 * ServerLevel.
 */
package com.example.teammanagement;

import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.cortex.strongpoint.StrongpointLeaseManager;
import com.example.teammanagement.cortex.strongpoint.StrongpointTacticalRuntime;
import com.example.teammanagement.orders.LookoutManager;
import com.example.teammanagement.perf.Perf;
import com.example.teammanagement.perf.PerfExecutor;
import com.example.teammanagement.team.TeamBattlefieldMemory;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.strongpoint.AcceptedObservation;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;

/**
 * Entry point that Forge constructs. It registers the COMMON config and the listeners that feed
 * the battlefield memory, run the strongpoint planner and reset all static state when the server
 * stops.
 */
@Mod(TeamManagementMod.MOD_ID)
public final class TeamManagementMod {
    public static final String MOD_ID = "teammanagement";
    /** Fire from this far away, 16 blocks, counts as qualifying long-range combat. */
    private static final double LONG_RANGE_SQR = 256.0;

    /**
     * Each listener is added with receiveCancelled false, so an event that another listener
     * cancelled never reaches it; a cancelled hit records no observation.
     */
    public TeamManagementMod() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, TeamConfig.SPEC);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, TickEvent.LevelTickEvent.class,
                TeamManagementMod::onLevelTick);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, LivingHurtEvent.class,
                TeamManagementMod::onLivingHurt);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, ServerStoppedEvent.class,
                TeamManagementMod::onServerStopped);
    }

    private static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Only the END phase on a ServerLevel passes, so the planner runs once per level per tick;
        // the START phase and client levels are ignored.
        if (event.phase == TickEvent.Phase.END && event.level instanceof ServerLevel level) {
            StrongpointTacticalRuntime.tick(level);
        }
    }

    /**
     * A team member hurt by someone outside its team becomes evidence of where the fire came from.
     */
    private static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();
        Entity attacker = event.getSource().m_7639_();
        // A team id of 0 or less is read as "no team", so untracked victims produce nothing.
        int teamId = TeamManager.getTeamId(victim.m_20148_());
        // A missing attacker or one with the same team id is dropped; fire from any other team,
        // allied or not, still counts.
        if (teamId <= 0 || attacker == null || TeamManager.getTeamId(attacker.m_20148_()) == teamId) return;
        // The long-range flag compares the squared distance between the two m_20182_ vectors with
        // 256, so no square root is taken: 30 blocks apart gives 900, which counts, while 10
        // blocks gives 100, which does not.
        TeamBattlefieldMemory.accept(teamId, victim.m_9236_().m_46472_().m_135782_().toString(),
                new AcceptedObservation(victim.m_20148_(), attacker.m_20182_(), victim.m_9236_().m_46467_(),
                        attacker.m_20182_().m_82557_(victim.m_20182_()) >= LONG_RANGE_SQR));
    }

    /**
     * These stores are static, so they outlive one server in the same process; without this a
     * later start would see old memory, leases and caches. Perf.clear also makes the next cache
     * call choose its provider again.
     */
    private static void onServerStopped(ServerStoppedEvent event) {
        StrongpointTacticalRuntime.clear();
        StrongpointLeaseManager.clear();
        PerfExecutor.clear();
        Perf.clear();
        TeamBattlefieldMemory.clear();
        LookoutManager.clear();
    }
}
