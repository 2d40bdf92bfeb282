package com.example.teammanagement.team.strongpoint;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/**
 * One piece of evidence of an enemy position: where the fire came from, seen by a member at a
 * tick. Qualifying long-range combat is fire from 16 blocks or more.
 */
public record AcceptedObservation(UUID observerId, Vec3 position, long eventTick, boolean qualifyingLongRangeCombat) {
}
