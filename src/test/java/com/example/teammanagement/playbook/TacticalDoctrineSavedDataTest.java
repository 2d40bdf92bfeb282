/*
 * Round-trips the doctrine priors through saving and loading by sharing one saves map between two
 * MinecraftServer objects. The chained call on the first server writes its data into that map, and
 * the second server reads it back.
 */
package com.example.teammanagement.playbook;

import static org.junit.jupiter.api.Assertions.*;

import com.example.teammanagement.cortex.strongpoint.StrongpointOption;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;

class TacticalDoctrineSavedDataTest {
    @Test
    void priorsSurviveSaveAndLoad() {
        Map<String, CompoundTag> saves = new HashMap<>();
        MinecraftServer first = new MinecraftServer(saves);
        TacticalDoctrineSavedData.get(first).setPrior("LONG_RANGE", StrongpointOption.SUPPRESS, 0.3);
        first.m_129783_().m_8895_().m_78151_();

        TacticalDoctrineSavedData loaded = TacticalDoctrineSavedData.get(new MinecraftServer(saves));
        assertEquals(Map.of(StrongpointOption.SUPPRESS, 0.3), loaded.priors("LONG_RANGE"));
        // A doctrine with no priors set reads as an empty map, not null.
        assertEquals(Map.of(), loaded.priors("CLOSE_RANGE"));
    }
}
