/*
 * Checks how the fifteen user-facing levels map to engine parameters. Both ends are pinned
 * exactly. Each step up must keep or raise the search depth, strictly raise the estimated rating,
 * and keep the skill value within 0 to 20.
 */
package com.dorvinex.moves.nengine;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class EngineParamsTest {

    @Test
    public void fifteenLevelsGrowInDepthAndRating() {
        EngineParams first = EngineParams.forSkillLevel(1);
        assertEquals(0, first.skillLevel);
        assertEquals(1, first.depth);
        assertEquals(800, first.estRating);
        EngineParams last = EngineParams.forSkillLevel(15);
        assertEquals(20, last.skillLevel);
        assertEquals(18, last.depth);
        assertEquals(2500, last.estRating);

        // Each level from 2 to 15 is compared with the one before it, so two neighbouring levels
        // with the same rating fail even when their depths differ.
        EngineParams previous = first;
        for (int level = 2; level <= 15; level++) {
            EngineParams p = EngineParams.forSkillLevel(level);
            assertTrue("depth at level " + level, p.depth >= previous.depth);
            assertTrue("rating at level " + level, p.estRating > previous.estRating);
            assertTrue("skill at level " + level, p.skillLevel >= 0 && p.skillLevel <= 20);
            previous = p;
        }
        // the engine's strength shows in depth first: level 4 restarts the skill scale at depth 3
        assertEquals(0, EngineParams.forSkillLevel(4).skillLevel);
        assertEquals(3, EngineParams.forSkillLevel(4).depth);
    }
}
