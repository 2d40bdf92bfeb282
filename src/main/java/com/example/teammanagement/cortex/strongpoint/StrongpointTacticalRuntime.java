/*
 * Runs once every 20 ticks per level and, for each team with remembered strongpoints, either
 * drives the team's current plan lease or tries to start a new option (observe, suppress or
 * disengage). With no lease, maybeStart builds an action mask and a policy state from the team's
 * healthy members, picks an option, assigns members and anchors, acquires a lease and records an
 * Episode. With a lease, driveLease preempts lost or downed members, gathers signals for the
 * option machine and advances the phase or terminates it. finalizeEpisode stores the recent result
 * per encounter and, for learnable endings, updates the team's policy with a reward. Four static
 * maps carry this state between ticks and are emptied together only by clear.
 */
package com.example.teammanagement.cortex.strongpoint;

import com.example.teammanagement.alliance.AllianceManager;
import com.example.teammanagement.config.TeamConfig;
import com.example.teammanagement.downed.DownedManager;
import com.example.teammanagement.orders.LookoutManager;
import com.example.teammanagement.orders.TeamOrders;
import com.example.teammanagement.playbook.TacticalDoctrineSavedData;
import com.example.teammanagement.team.TeamBattlefieldMemory;
import com.example.teammanagement.team.TeamManager;
import com.example.teammanagement.team.TeamRole;
import com.example.teammanagement.team.strongpoint.AcceptedObservation;
import com.example.teammanagement.team.strongpoint.StrongpointEncounter;
import com.example.teammanagement.team.strongpoint.StrongpointEncounterState;
import com.example.teammanagement.team.strongpoint.StrongpointEncounterView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class StrongpointTacticalRuntime {
    /**
     * Open episodes by team id, at most one per team; put only by maybeStart and removed only by
     * finalizeEpisode.
     */
    private static final Map<Integer, Episode> EPISODES = new HashMap<>();
    /**
     * Generation of the last episode finalized per team, so a termination reported by the lease
     * manager is settled once; the default 0 leaves every generation above 0 pending.
     */
    private static final Map<Integer, Long> HANDLED_TERMINATION = new HashMap<>();
    /**
     * Last SUCCESS or FAILED result per team and place, fed into the next policy state for that
     * encounter; NONE is never stored, so an older result stays in place.
     */
    private static final Map<EncounterKey, StrongpointPolicyState.RecentResult> RECENT = new HashMap<>();
    /**
     * Latest preemption reason per team, kept only for diagnostics and overwritten on each new
     * preemption.
     */
    private static final Map<Integer, String> LAST_PREEMPTION = new HashMap<>();

    private StrongpointTacticalRuntime() { }

    /**
     * Work runs only on ticks divisible by 20, and the dimension string is compared with each
     * encounter's dimension so one level never drives another level's lease.
     */
    public static void tick(ServerLevel level) {
        long now = level.m_46467_();
        if (now % 20L != 0L) return;
        String dimension = level.m_46472_().m_135782_().toString();
        for (int teamId : TeamBattlefieldMemory.teamsWithStrongpoints()) {
            StrongpointPlanLease lease = StrongpointLeaseManager.current(teamId);
            if (lease != null) {
                StrongpointEncounter encounter = TeamBattlefieldMemory.strongpoint(teamId, lease.encounterPlaceId()).orElse(null);
                // The lease is driven only from its encounter's level, where its members are.
                if (encounter == null || encounter.dimension().equals(dimension)) {
                    driveLease(level, teamId, lease, encounter, now);
                }
                // While a lease is held, no new option can start.
                continue;
            }
            // Before any new start, a termination recorded by the lease manager outside this loop,
            // such as one left by member preemption, is finalized so its episode and learning
            // update are not lost.
            finalizeExternalTermination(level, teamId, now);
            TeamBattlefieldMemory.strongestActiveStrongpoint(teamId, dimension, now)
                    .ifPresent(encounter -> maybeStart(level, teamId, encounter, now));
        }
    }

    /**
     * Each guard returns quietly: an open episode, no healthy members, no allowed option, an empty
     * assignment or a refused lease all leave the team idle until the next 20-tick pass.
     */
    private static void maybeStart(ServerLevel level, int teamId, StrongpointEncounter encounter, long now) {
        if (EPISODES.containsKey(teamId)) return;
        boolean playerOrder = TeamOrders.getLastOrderSource(teamId) == TeamOrders.OrderSource.PLAYER
                && TeamOrders.getOrder(teamId) != TeamOrders.Order.NONE;
        // An active lookout counts as a player order even when the last order came from elsewhere.
        if (LookoutManager.get(teamId) != null) playerOrder = true;
        List<LivingEntity> members = healthyMembers(level, teamId);
        if (members.isEmpty()) return;
        LivingEntity leader = TeamManager.getLeaderEntity(teamId);
        // The anchor is placed relative to the leader, or to the first healthy member in
        // UUID-string order when there is no leader; it may be null, which removes the observe
        // capability below.
        Vec3 observationAnchor = observationAnchor(level,
                encounter.center(), leader == null ? members.get(0).m_20182_() : leader.m_20182_());
        boolean observerAvailable = members.stream().anyMatch(member ->
                TeamManager.getRole(member.m_20148_()) == TeamRole.EDGE);
        List<LivingEntity> ranged = members.stream().filter(StrongpointTacticalRuntime::rangedReady).toList();
        boolean safeLane = ranged.stream().anyMatch(member ->
                safeLane(member.m_20182_(), encounter.center(), members));
        boolean fallback = leader != null && leader.m_6084_()
                && leader.m_9236_() == level && level.m_46805_(leader.m_20183_());
        // Dividing by at least 1.0 keeps a zero maximum from dividing by zero; members is
        // non-empty here, so the 0.0 default is not reached.
        double averageHealth = members.stream().mapToDouble(member ->
                member.m_21223_() / Math.max(1.0F, member.m_21233_())).average().orElse(0.0);
        // Example: health ratios 0.3 and 0.45 average 0.375, so this is an emergency if the last
        // combat was at most 100 ticks ago.
        boolean safetyEmergency = averageHealth < 0.4 && now - encounter.lastCombatTick() <= 100L;
        // The team counts as solo with one member, and observation needs both an anchor and at
        // least one EDGE member.
        StrongpointActionContext context = new StrongpointActionContext(playerOrder, confidenceAt(encounter, now),
                members.size(), members.size() <= 1, observationAnchor != null && observerAvailable,
                ranged.size(), !ranged.isEmpty(), safeLane, fallback, lookoutExecutorEnabled(), safetyEmergency);
        Map<StrongpointOption, StrongpointActionMask.MaskDecision> mask = StrongpointActionMask.evaluate(context);

        StrongpointPolicyV1 policy = StrongpointLearningSavedData.get(level.m_7654_()).policyFor(teamId);
        StrongpointPolicyState state = state(encounter, members, ranged, safeLane, now,
                RECENT.getOrDefault(new EncounterKey(teamId, encounter.placeId()),
                        StrongpointPolicyState.RecentResult.NONE));
        // With learning on, the team policy chooses using doctrine priors for the encounter type;
        // otherwise the first of OBSERVE, SUPPRESS, DISENGAGE that the mask allows wins, and an
        // option missing from the mask counts as masked.
        StrongpointOption option = learningEnabled()
                ? policy.select(state, mask, TacticalDoctrineSavedData.get(level.m_7654_())
                .priors(encounter.type().name()))
                : List.of(StrongpointOption.OBSERVE, StrongpointOption.SUPPRESS,
                        StrongpointOption.DISENGAGE).stream()
                .filter(candidate -> mask.getOrDefault(candidate,
                                StrongpointActionMask.MaskDecision.masked("missing")).allowed())
                .findFirst().orElse(null);
        if (option == null) return;

        Assignment assignment = assignment(option, encounter, members, ranged, observationAnchor, leader);
        if (assignment.members().isEmpty()) return;
        // The lease carries member ids and anchors from the assignment; when acquire returns null
        // no episode is recorded.
        StrongpointPlanLease lease = StrongpointLeaseManager.acquire(teamId, option, encounter.placeId(),
                assignment.members().stream().map(Entity::m_20148_).toList(), assignment.anchors(),
                encounter.center(), now, level);
        if (lease == null) return;
        // Snapshot at start with displaced false; finalizeEpisode takes incoming fire and starting
        // strength from it when building the end metrics.
        StrongpointOutcomeMetrics initial = metrics(encounter, members, now, false);
        EPISODES.put(teamId, new Episode(lease.leaseId(), lease.generation(), encounter.placeId(),
                state, option, now, initial));
    }

    /**
     * Reads the encounter only through null checks, because a lease can outlive its remembered
     * encounter.
     */
    private static void driveLease(ServerLevel level, int teamId, StrongpointPlanLease lease,
                                   StrongpointEncounter encounter, long now) {
        List<LivingEntity> members = healthyMembers(level, teamId);
        // An assigned member missing from the healthy list (dead, in another level, deserted or at
        // a quarter health or less) or downed is preempted for this lease generation.
        for (UUID memberId : lease.assignedMemberIds()) {
            LivingEntity entity = members.stream()
                    .filter(member -> memberId.equals(member.m_20148_())).findFirst().orElse(null);
            if (entity == null || isDowned(entity)) {
                StrongpointLeaseManager.preemptMember(teamId, memberId, lease.generation(), now);
            }
        }
        // Preemption may end the lease, so it is read again; if gone, the termination goes through
        // the external path and nothing else runs this pass.
        lease = StrongpointLeaseManager.current(teamId);
        if (lease == null) {
            finalizeExternalTermination(level, teamId, now);
            return;
        }
        // Effectively final copy so the lambdas below can capture it, since lease is reassigned
        // above.
        StrongpointPlanLease activeLease = lease;
        boolean playerOrder = TeamOrders.getLastOrderSource(teamId) == TeamOrders.OrderSource.PLAYER
                && TeamOrders.getOrder(teamId) != TeamOrders.Order.NONE;
        boolean loaded = level.m_46805_(BlockPos.m_274446_(lease.targetArea()));
        boolean anchorValid = lease.assignedAnchors().values().stream()
                .allMatch(anchor -> level.m_46805_(BlockPos.m_274446_(anchor)));
        // Every anchored member must be among the healthy members and within 16.0 of its anchor by
        // this measure; a missing member makes the whole check false.
        boolean assignedReady = lease.assignedAnchors().entrySet().stream().allMatch(entry ->
                members.stream().filter(member -> entry.getKey().equals(member.m_20148_())).findFirst()
                        .map(member -> member.m_20182_().m_82557_(entry.getValue()) <= 16.0).orElse(false));
        // With no encounter, confidence is 0 and both ticks fall back to the lease start, so
        // evidence never counts as new and quiet time runs from the start.
        double confidence = encounter == null ? 0.0 : confidenceAt(encounter, now);
        long lastEvidence = encounter == null ? lease.startTick() : encounter.lastEvidenceTick();
        long lastCombat = encounter == null ? lease.startTick() : encounter.lastCombatTick();
        // Clamped to 0..Integer.MAX_VALUE so a combat tick after now gives 0 and a very long gap
        // does not overflow the int cast.
        int quiet = (int) Math.max(0L, Math.min(Integer.MAX_VALUE, now - lastCombat));
        boolean ranged = lease.assignedMemberIds().stream().anyMatch(id ->
                members.stream().anyMatch(member -> id.equals(member.m_20148_()) && rangedReady(member)));
        boolean lane = activeLease.assignedMemberIds().stream().anyMatch(id -> members.stream()
                .filter(member -> id.equals(member.m_20148_()))
                .anyMatch(member -> safeLane(member.m_20182_(), activeLease.targetArea(), members)));
        // Looser than the start check: only the existence of a leader entity is required.
        boolean fallback = TeamManager.getLeaderEntity(teamId) != null;
        boolean perceivedHostile = lease.assignedMemberIds().stream().anyMatch(id ->
                members.stream().filter(member -> id.equals(member.m_20148_())
                                && member instanceof Mob)
                        .map(Mob.class::cast).anyMatch(StrongpointTacticalRuntime::hasDirectHostileTarget));
        // A positive m_21213_ value no more than 40 below the member's f_19797_ counts as recent
        // damage.
        boolean recentlyDamaged = lease.assignedMemberIds().stream().anyMatch(id ->
                members.stream().filter(member -> id.equals(member.m_20148_()))
                        .anyMatch(member -> member.m_21213_() > 0
                                && member.f_19797_ - member.m_21213_() <= 40));
        // The third argument is always false here; a preemption reason is saved for diagnostics
        // even when the machine ends the option another way.
        StrongpointCombatPreemption.Decision preemption =
                StrongpointCombatPreemption.decide(lease.option(), playerOrder, false,
                        perceivedHostile, recentlyDamaged);
        if (preemption.preempted()) LAST_PREEMPTION.put(teamId, preemption.reason());
        // Unloaded is the negation of loaded, evidence counts as new only after the lease start,
        // the progress count becomes 1 once 40 ticks have passed, and quiet and assignedReady are
        // each passed in two positions.
        StrongpointOptionMachine.Signals signals = new StrongpointOptionMachine.Signals(
                playerOrder, preemption.preempted(), false,
                !loaded, confidence, anchorValid, assignedReady,
                lastEvidence > lease.startTick(), quiet, ranged, lane,
                now - lease.startTick() >= 40L ? 1 : 0, quiet, fallback, assignedReady);
        StrongpointOptionMachine.Transition transition = StrongpointOptionMachine.update(lease, signals, now);
        // finalizeEpisode records this episode's generation as handled, so a later
        // external-termination check for the same generation is skipped.
        if (transition.terminal()) {
            StrongpointLeaseManager.terminate(teamId, lease.generation(), transition.termination(), now);
            finalizeEpisode(level, teamId, encounter, transition.termination(), now);
        } else if (transition.nextPhase() != lease.phase()) {
            StrongpointLeaseManager.updatePhase(teamId, lease.generation(), transition.nextPhase());
        }
    }

    /**
     * Example: with handled generation 3, a termination of generation 3 is skipped and one of
     * generation 4 is finalized; the finalize tick is never earlier than the recorded termination
     * tick.
     */
    private static void finalizeExternalTermination(ServerLevel level, int teamId, long now) {
        StrongpointLeaseManager.Termination termination = StrongpointLeaseManager.lastTermination(teamId);
        if (termination == null || HANDLED_TERMINATION.getOrDefault(teamId, 0L)
                >= termination.generation()) return;
        Episode episode = EPISODES.get(teamId);
        StrongpointEncounter encounter = episode == null ? null
                : TeamBattlefieldMemory.strongpoint(teamId, episode.placeId()).orElse(null);
        finalizeEpisode(level, teamId, encounter, termination.reason(), Math.max(now, termination.tick()));
    }

    /**
     * Removing the episode first means each episode is finalized at most once; with no open
     * episode nothing, not even the handled generation, is recorded.
     */
    private static void finalizeEpisode(ServerLevel level, int teamId, StrongpointEncounter encounter,
                                        StrongpointTerminationReason reason, long now) {
        Episode episode = EPISODES.remove(teamId);
        if (episode == null) return;
        HANDLED_TERMINATION.put(teamId, episode.generation());
        // SUCCESS maps to SUCCESS, any other learnable reason to FAILED, and neutral reasons to
        // NONE, which leaves RECENT unchanged.
        StrongpointPolicyState.RecentResult result =
                reason == StrongpointTerminationReason.SUCCESS ? StrongpointPolicyState.RecentResult.SUCCESS
                        : reason.learnable() ? StrongpointPolicyState.RecentResult.FAILED
                        : StrongpointPolicyState.RecentResult.NONE;
        if (result != StrongpointPolicyState.RecentResult.NONE) {
            RECENT.put(new EncounterKey(teamId, episode.placeId()), result);
        }
        // Learning updates happen only for learnable, non-neutral reasons and only with learning
        // enabled.
        if (!reason.learnable() || reason.neutralTruncation() || !learningEnabled()) return;
        List<LivingEntity> members = healthyMembers(level, teamId);
        // The displaced flag is true only for SUCCESS while the encounter still exists and its
        // view reports RELEASED.
        StrongpointOutcomeMetrics current = metrics(encounter, members, now,
                reason == StrongpointTerminationReason.SUCCESS
                        && encounter != null && releasedAt(encounter, now));
        // Incoming at start and starting strength come from the initial snapshot, the rest from
        // current values; metrics always reports 0 casualties.
        StrongpointOutcomeMetrics end = new StrongpointOutcomeMetrics(
                episode.initialMetrics().incomingAtStart(), current.incomingLast100(),
                current.validSuppressionAnchors(), episode.initialMetrics().startingHealthyStrength(),
                current.currentHealthyStrength(), current.attributableCasualties(),
                current.fireStoppedAndThreatDisplaced());
        StrongpointLearningSavedData data = StrongpointLearningSavedData.get(level.m_7654_());
        StrongpointPolicyV1 policy = data.policyFor(teamId);
        double reward = policy.reward(reason, now - episode.startTick(), episode.initialMetrics(), end);
        // The next state assumes a safe lane and uses this result as the recent one; with no
        // encounter it is null and the list of next options is empty.
        StrongpointPolicyState next = encounter == null ? null
                : state(encounter, members, members.stream().filter(StrongpointTacticalRuntime::rangedReady).toList(),
                true, now, result);
        // The final argument is true when the encounter is gone or its view reports RELEASED.
        policy.update(episode.state(), episode.option(), now - episode.startTick(), reward, next,
                next == null ? List.of() : List.of(
                        StrongpointOption.OBSERVE, StrongpointOption.SUPPRESS, StrongpointOption.DISENGAGE),
                encounter == null || releasedAt(encounter, now));
        data.policyChanged();
    }

    /**
     * Callers pass a non-empty member list, which the disengage branch relies on for its get(0).
     */
    private static Assignment assignment(StrongpointOption option, StrongpointEncounter encounter,
                                         List<LivingEntity> members, List<LivingEntity> ranged,
                                         Vec3 observationAnchor, LivingEntity leader) {
        Map<UUID, Vec3> anchors = new LinkedHashMap<>();
        List<LivingEntity> selected;
        // OBSERVE takes at most one EDGE member, the lowest by UUID string; it gets an anchor only
        // when one was found, so the member may be leased without an anchor.
        if (option == StrongpointOption.OBSERVE) {
            selected = members.stream().filter(e -> TeamManager.getRole(e.m_20148_()) == TeamRole.EDGE)
                    .sorted(Comparator.comparing(e -> e.m_20148_().toString())).limit(1).toList();
            if (!selected.isEmpty() && observationAnchor != null) anchors.put(selected.get(0).m_20148_(), observationAnchor);
        } else if (option == StrongpointOption.SUPPRESS) {
            // Cap is min(3, ceil(n/2)): 2 members give 1, 5 give 3, 7 give min(3, 4) = 3; each
            // chosen ranged member is anchored at its own position.
            int cap = Math.min(3, (members.size() + 1) / 2);
            selected = ranged.stream().sorted(Comparator.comparing(e -> e.m_20148_().toString())).limit(cap).toList();
            selected.forEach(member -> anchors.put(member.m_20148_(), member.m_20182_()));
        } else {
            // Any other option, including DISENGAGE, sends every member to the leader's position,
            // or the first member's when there is no leader.
            selected = List.copyOf(members);
            Vec3 fallback = leader == null ? members.get(0).m_20182_() : leader.m_20182_();
            selected.forEach(member -> anchors.put(member.m_20148_(), fallback));
        }
        return new Assignment(selected, anchors);
    }

    /**
     * Keeps mobs in this level that pass the liveness check, are not DESERTER, are not downed and
     * have more than a quarter of maximum health; distinct drops repeats, and the UUID-string sort
     * fixes the order used for get(0) and selection.
     */
    private static List<LivingEntity> healthyMembers(ServerLevel level, int teamId) {
        List<LivingEntity> out = new ArrayList<>();
        TeamManager.forEachMemberEntity(teamId, entity -> {
            if (entity instanceof Mob && entity.m_9236_() == level && entity.m_6084_()
                    && TeamManager.getRole(entity.m_20148_()) != TeamRole.DESERTER
                    && !isDowned(entity) && entity.m_21223_() > 0.25F * entity.m_21233_()) {
                out.add(entity);
            }
        });
        return out.stream().distinct().sorted(Comparator.comparing(entity -> entity.m_20148_().toString())).toList();
    }

    /**
     * Any throwable from the downed manager is treated as not downed.
     */
    private static boolean isDowned(LivingEntity entity) {
        try {
            return DownedManager.isEnabled() && DownedManager.isDowned(entity);
        } catch (Throwable ignored) { return false; }
    }

    private static boolean rangedReady(LivingEntity entity) {
        return RangedCapabilityResolverV1.resolve(entity).ready();
    }

    /**
     * False for no target, a target failing the liveness check, itself, or a member of the same
     * positive team; true when either side has no team (id 0 or below) or the two teams are not
     * allied, for example own team 2 and target team 0.
     */
    private static boolean hasDirectHostileTarget(Mob mob) {
        LivingEntity target = mob.m_5448_();
        if (target == null || !target.m_6084_() || target == mob) return false;
        int ownTeam = TeamManager.getTeamId(mob.m_20148_());
        int targetTeam = TeamManager.getTeamId(target.m_20148_());
        if (ownTeam > 0 && ownTeam == targetTeam) return false;
        return ownTeam <= 0 || targetTeam <= 0
                || !AllianceManager.isAllied(ownTeam, targetTeam);
    }

    /**
     * A failed config read counts as enabled.
     */
    private static boolean lookoutExecutorEnabled() {
        try { return TeamConfig.COMMON.isLookoutDirectiveEnabled(); }
        catch (Throwable ignored) { return true; }
    }

    /**
     * Steps 16 back from the center toward the origin on the horizontal plane; example: origin (0,
     * y, 0) and center (32, y, 0) give an anchor at (16, y, 0). A horizontal squared length under
     * 0.01 uses +X, placing the anchor on the -X side of the center. Returns null when the block
     * is unloaded or unfit, otherwise the block's middle at the heightmap y.
     */
    private static Vec3 observationAnchor(ServerLevel level, Vec3 center, Vec3 origin) {
        Vec3 direction = center.m_82546_(origin);
        direction = new Vec3(direction.f_82479_, 0.0, direction.f_82481_);
        if (direction.m_82556_() < 0.01) direction = new Vec3(1.0, 0.0, 0.0);
        Vec3 anchor = center.m_82546_(direction.m_82541_().m_82490_(16.0));
        BlockPos pos = BlockPos.m_274446_(anchor);
        if (!level.m_46805_(pos)) return null;
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.m_123341_(), pos.m_123343_());
        BlockPos feet = new BlockPos(pos.m_123341_(), y, pos.m_123343_());
        // Needs a dry, open block to stand in with a solid top face underneath.
        if (!level.m_6425_(feet).m_76178_()
                || !level.m_8055_(feet).m_60812_(level, feet).m_83281_()
                || !level.m_8055_(feet.m_7495_()).m_60783_(level, feet.m_7495_(), Direction.UP)) {
            return null;
        }
        return new Vec3(pos.m_123341_() + 0.5, y, pos.m_123343_() + 0.5);
    }

    /**
     * Targets closer than squared length 1.0 never count as a safe lane; friendlies within the
     * 2.25 threshold of the shooter, the shooter included, are skipped.
     */
    private static boolean safeLane(Vec3 from, Vec3 target, List<LivingEntity> friendlies) {
        Vec3 segment = target.m_82546_(from);
        double lengthSqr = segment.m_82556_();
        if (lengthSqr < 1.0) return false;
        for (LivingEntity friendly : friendlies) {
            Vec3 point = friendly.m_20182_();
            if (point.m_82557_(from) < 2.25) continue;
            // Clamping t to 0..1 keeps the test point on the segment from the shooter to the
            // target, so friendlies beyond either end are measured to the nearest endpoint.
            double t = Math.max(0.0, Math.min(1.0,
                    point.m_82546_(from).m_82526_(segment) / lengthSqr));
            if (point.m_82557_(from.m_82549_(segment.m_82490_(t))) < 2.25) return false;
        }
        return true;
    }

    /**
     * Health bands: below 0.4 WEAK, below 0.8 READY, otherwise STRONG, so an average of 0.75 is
     * READY; confidence of 0.8 or more is HIGH and anything lower MEDIUM, and the order class is
     * always AUTONOMOUS.
     */
    private static StrongpointPolicyState state(StrongpointEncounter encounter, List<LivingEntity> members,
            List<LivingEntity> ranged, boolean safeLane, long now, StrongpointPolicyState.RecentResult recent) {
        double health = members.stream().mapToDouble(entity ->
                entity.m_21223_() / Math.max(1.0F, entity.m_21233_())).average().orElse(0.0);
        StrongpointPolicyState.TeamHealth healthBand = health < 0.4 ? StrongpointPolicyState.TeamHealth.WEAK
                : health < 0.8 ? StrongpointPolicyState.TeamHealth.READY : StrongpointPolicyState.TeamHealth.STRONG;
        // No ranged members give NONE; otherwise a safe lane gives READY and its absence LIMITED.
        StrongpointPolicyState.RangedCapability rangedBand = ranged.isEmpty()
                ? StrongpointPolicyState.RangedCapability.NONE : safeLane
                ? StrongpointPolicyState.RangedCapability.READY : StrongpointPolicyState.RangedCapability.LIMITED;
        return new StrongpointPolicyState(
                confidenceAt(encounter, now) >= 0.8 ? StrongpointPolicyState.Confidence.HIGH
                        : StrongpointPolicyState.Confidence.MEDIUM, healthBand, rangedBand,
                safeLane ? StrongpointPolicyState.SuppressPosition.DIRECT
                        : StrongpointPolicyState.SuppressPosition.NONE,
                recent, StrongpointPolicyState.OrderClass.AUTONOMOUS);
    }

    /**
     * Recent fire counts qualifying long-range combat observations from the last 100 ticks and
     * fills both incoming fields.
     */
    private static StrongpointOutcomeMetrics metrics(StrongpointEncounter encounter,
                                                    List<LivingEntity> members, long now, boolean displaced) {
        int recentFire = encounter == null ? 0 : (int) encounter.evidence().stream()
                .filter(AcceptedObservation::qualifyingLongRangeCombat)
                .filter(e -> now - e.eventTick() <= 100L).count();
        // Strength is the sum of health ratios, for example 1.0 + 0.5 = 1.5.
        double strength = members.stream().mapToDouble(entity ->
                entity.m_21223_() / Math.max(1.0F, entity.m_21233_())).sum();
        // Suppression anchors are ranged-ready members capped at 2.
        int anchors = Math.min(2, (int) members.stream().filter(StrongpointTacticalRuntime::rangedReady).count());
        return new StrongpointOutcomeMetrics(recentFire, recentFire, anchors, strength, strength, 0, displaced);
    }

    /**
     * Builds a fresh view of the encounter at the given tick on each call.
     */
    private static double confidenceAt(StrongpointEncounter encounter, long now) {
        return StrongpointEncounterView.from(encounter, now).confidence();
    }

    private static boolean releasedAt(StrongpointEncounter encounter, long now) {
        return StrongpointEncounterView.from(encounter, now).state()
                == StrongpointEncounterState.RELEASED;
    }

    private static boolean learningEnabled() {
        try { return TeamConfig.COMMON.strongpointLearningEnabled.get(); }
        catch (Throwable ignored) { return true; }
    }

    /**
     * Lists the episode count, then at most 8 teams in ascending id order; an episode whose lease
     * is gone shows lease=none.
     */
    public static String diagnostics() {
        StringBuilder out = new StringBuilder("strongpoint active=").append(EPISODES.size());
        EPISODES.keySet().stream().sorted().limit(8).forEach(teamId -> {
            StrongpointPlanLease lease = StrongpointLeaseManager.current(teamId);
            out.append(" | team=").append(teamId);
            if (lease == null) out.append(" lease=none");
            else out.append(" option=").append(lease.option())
                    .append(" phase=").append(lease.phase())
                    .append(" generation=").append(lease.generation())
                    .append(" members=").append(lease.assignedMemberIds().size());
            String preemption = LAST_PREEMPTION.get(teamId);
            if (preemption != null && !preemption.isBlank()) {
                out.append(" preemption=").append(preemption);
            }
        });
        return out.toString();
    }

    /**
     * Empties all four maps at once; lease manager state is not touched here.
     */
    public static void clear() {
        EPISODES.clear();
        HANDLED_TERMINATION.clear();
        RECENT.clear();
        LAST_PREEMPTION.clear();
    }

    private record Assignment(List<LivingEntity> members, Map<UUID, Vec3> anchors) { }
    private record Episode(UUID leaseId, long generation, UUID placeId, StrongpointPolicyState state,
                           StrongpointOption option, long startTick,
                           StrongpointOutcomeMetrics initialMetrics) { }
    /**
     * Record equality on team id and place id makes this a value key for RECENT.
     */
    private record EncounterKey(int teamId, UUID placeId) { }
}
