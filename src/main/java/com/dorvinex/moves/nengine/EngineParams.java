/*
 * Maps a difficulty level from 1 to 15 onto engine settings: a skill level, a search depth and an
 * estimated playing rating from ESTIMATED_RATINGS. Skill does not rise steadily: levels 1 to 3
 * search one or two plies with rising skill, and level 4 drops skill back to 0 but searches
 * deeper. From level 11 skill stays at 20 while only depth grows. The time field is never set here
 * and stays 0.
 */
package com.dorvinex.moves.nengine;

public class EngineParams {
    /**
     * Indexed by level minus one, so it needs exactly one entry per supported level.
     */
    public static final int[] ESTIMATED_RATINGS = {800, 900, 1000, 1100, 1200, 1450, 1600, 1950, 2100, 2250, 2300, 2350, 2400, 2450, 2500};
    public int depth;
    public int estRating;
    public int skillLevel;
    public int time;

    public static EngineParams forSkillLevel(int level) {
        EngineParams engineParams = new EngineParams();
        // A level outside 1 to 15 matches no case, and the rating lookup below then throws
        // ArrayIndexOutOfBoundsException.
        switch (level) {
            case 1:
                engineParams.skillLevel = 0;
                engineParams.depth = 1;
                break;
            case 2:
                engineParams.skillLevel = 3;
                engineParams.depth = 1;
                break;
            case 3:
                engineParams.skillLevel = 6;
                engineParams.depth = 2;
                break;
            case 4:
                engineParams.skillLevel = 0;
                engineParams.depth = 3;
                break;
            case 5:
                engineParams.skillLevel = 3;
                engineParams.depth = 4;
                break;
            case 6:
                engineParams.skillLevel = 6;
                engineParams.depth = 6;
                break;
            case 7:
                engineParams.skillLevel = 9;
                engineParams.depth = 8;
                break;
            case 8:
                engineParams.skillLevel = 16;
                engineParams.depth = 10;
                break;
            case 9:
                engineParams.skillLevel = 18;
                engineParams.depth = 10;
                break;
            case 10:
                engineParams.skillLevel = 19;
                engineParams.depth = 10;
                break;
            case 11:
                engineParams.skillLevel = 20;
                engineParams.depth = 11;
                break;
            case 12:
                engineParams.skillLevel = 20;
                engineParams.depth = 12;
                break;
            case 13:
                engineParams.skillLevel = 20;
                engineParams.depth = 14;
                break;
            case 14:
                engineParams.skillLevel = 20;
                engineParams.depth = 16;
                break;
            case 15:
                engineParams.skillLevel = 20;
                engineParams.depth = 18;
                break;
        }
        // Example: level 6 gives skillLevel 6, depth 6 and estRating ESTIMATED_RATINGS[5] = 1450.
        engineParams.estRating = ESTIMATED_RATINGS[level - 1];
        return engineParams;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("EngineParams{skillLevel=");
        sb.append(this.skillLevel);
        sb.append(", depth=");
        sb.append(this.depth);
        sb.append(", time=");
        sb.append(this.time);
        sb.append(", estRating=");
        sb.append(this.estRating);
        sb.append('}');
        return sb.toString();
    }
}
