// Stand-in for FTB Quests' TeamData: quest progress of a player's team (here one team per player).
package dev.ftb.mods.ftbquests.quest;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;

public class TeamData {
    private static final Map<UUID, TeamData> TEAMS = new HashMap<>();

    private final Set<Long> completed = new HashSet<>();

    public static TeamData get(Player player) {
        return TEAMS.computeIfAbsent(player.getUUID(), id -> new TeamData());
    }

    public boolean isCompleted(QuestObject object) {
        return completed.contains(object.getId());
    }

    /** Host's part: records or clears completion of an object. */
    public void setCompleted(QuestObject object, boolean done) {
        if (done) completed.add(object.getId());
        else completed.remove(object.getId());
    }
}
