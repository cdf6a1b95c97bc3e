// Stand-in for FTB Quests' QuestObject: anything in a quest file with an id and a title.
package dev.ftb.mods.ftbquests.quest;

public abstract class QuestObject {
    private final long id;
    private final String rawTitle;

    protected QuestObject(long id, String rawTitle) {
        this.id = id;
        this.rawTitle = rawTitle;
    }

    public long getId() {
        return id;
    }

    public String getRawTitle() {
        return rawTitle;
    }
}
