package com.example.teammanagement;

import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * A started stand-in server with the mod constructed as Forge does, once per test run, and a fresh
 * team id per instance. close() stops the server, which resets the mod's static state.
 */
public final class Battlefield implements AutoCloseable {
    public static final Item BOW = BuiltInRegistries.f_257033_.register(new ResourceLocation("minecraft", "bow"), new BowItem());
    public static final Item CROSSBOW = BuiltInRegistries.f_257033_.register(new ResourceLocation("minecraft", "crossbow"), new CrossbowItem());
    private static boolean modStarted;
    private static int nextTeam = 100;
    public final MinecraftServer server = new MinecraftServer();
    public final ServerLevel level = server.m_129783_();
    public final int team;

    public Battlefield() {
        synchronized (Battlefield.class) {
            if (!modStarted) new TeamManagementMod();
            modStarted = true;
            team = nextTeam++;
        }
        ServerLifecycleHooks.handleServerAboutToStart(server);
    }

    /** A mob at (x, 64, z); with a role it joins this team, with an item it holds it. */
    public Mob mob(double x, double z, TeamRole role, Item item) {
        Mob mob = new Mob(level);
        mob.m_6034_(x, 64.0, z);
        if (item != null) mob.setMainHandItem(new ItemStack(item));
        level.m_7967_(mob);
        if (role != null) TeamManager.addMember(team, mob.m_20148_(), role);
        return mob;
    }

    public Mob leader(double x, double z) {
        Mob leader = mob(x, z, TeamRole.MEMBER, null);
        TeamManager.setLeader(team, leader.m_20148_());
        return leader;
    }

    public void hit(Mob victim, Mob attacker) {
        victim.m_6469_(new DamageSource(attacker), 1.0F);
    }

    /** Ticks the server until the game time reaches the given tick. */
    public void tickTo(long gameTime) {
        while (level.m_46467_() < gameTime) server.tick();
    }

    @Override
    public void close() {
        ServerLifecycleHooks.handleServerStopped(server);
    }
}
