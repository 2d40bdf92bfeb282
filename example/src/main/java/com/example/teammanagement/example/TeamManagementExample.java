// Example start of the mod on the stand-ins: it plays Forge's and the world's part only. It starts
// the server, constructs the mod as Forge would, forms a team, lets an attacker 30 blocks away
// hit two of its members, ticks the server and prints the planner's diagnostics each time they
// change, then runs side work through PerfExecutor. The argument "quantified" marks the Quantified
// mod loaded first.
package com.example.teammanagement.example;

import com.example.teammanagement.TeamManagementMod;
import com.example.teammanagement.cortex.strongpoint.StrongpointTacticalRuntime;
import com.example.teammanagement.perf.PerfExecutor;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class TeamManagementExample {
    private static final int TEAM = 1;

    private TeamManagementExample() {}

    public static void main(String[] args) throws Exception {
        if (args.length > 0 && "quantified".equals(args[0])) ModList.get().setLoaded("quantified", true);
        MinecraftServer server = new MinecraftServer();
        ServerLifecycleHooks.handleServerAboutToStart(server);
        new TeamManagementMod();
        ServerLevel level = server.m_129783_();
        BowItem bow = BuiltInRegistries.f_257033_.register(new ResourceLocation("minecraft", "bow"), new BowItem());

        Mob leader = spawn(level, 0, 0, TeamRole.MEMBER);
        TeamManager.setLeader(TEAM, leader.m_20148_());
        spawn(level, 2, 0, TeamRole.EDGE);
        Mob archerA = spawn(level, -2, 3, TeamRole.MEMBER);
        Mob archerB = spawn(level, -2, -3, TeamRole.MEMBER);
        archerA.setMainHandItem(new ItemStack(bow));
        archerB.setMainHandItem(new ItemStack(bow));
        Mob attacker = new Mob(level);
        attacker.m_6034_(30.0, 64.0, 0.0);
        level.m_7967_(attacker);

        String last = "";
        for (int tick = 1; tick <= 240; tick++) {
            if (tick == 5) archerA.m_6469_(new DamageSource(attacker), 2.0F);
            if (tick == 10) archerB.m_6469_(new DamageSource(attacker), 2.0F);
            server.tick();
            String diagnostics = StrongpointTacticalRuntime.diagnostics();
            if (!diagnostics.equals(last)) System.out.println("tick " + level.m_46467_() + ": " + diagnostics);
            last = diagnostics;
        }

        int answer = PerfExecutor.submit("example-task", () -> 6 * 7).get();
        List<Integer> squares = PerfExecutor.mapRange("example-range", 0, 5, i -> i * i).get();
        System.out.println("task=" + answer + " range=" + squares);
        System.out.println(PerfExecutor.diagnosticsLine());
        ServerLifecycleHooks.handleServerStopped(server);
    }

    private static Mob spawn(ServerLevel level, double x, double z, TeamRole role) {
        Mob mob = new Mob(level);
        mob.m_6034_(x, 64.0, z);
        level.m_7967_(mob);
        TeamManager.addMember(TEAM, mob.m_20148_(), role);
        return mob;
    }
}
