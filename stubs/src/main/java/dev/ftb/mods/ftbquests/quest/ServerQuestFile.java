// Stand-in for FTB Quests' ServerQuestFile: the server's quest objects, looked up by id.
package dev.ftb.mods.ftbquests.quest;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class ServerQuestFile {
    /** Null until the host has loaded a quest file. */
    public static @Nullable ServerQuestFile INSTANCE;

    private final Map<Long, QuestObject> objects = new LinkedHashMap<>();

    /** Host's part: adds or replaces an object by its id. */
    public void add(QuestObject object) {
        objects.put(object.getId(), object);
    }

    public @Nullable QuestObject get(long id) {
        return objects.get(id);
    }

    public Collection<QuestObject> getAllObjects() {
        return objects.values();
    }
}
