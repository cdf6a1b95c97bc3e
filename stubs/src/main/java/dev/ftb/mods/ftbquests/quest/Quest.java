// Stand-in for FTB Quests' Quest: a quest players can complete.
package dev.ftb.mods.ftbquests.quest;

public class Quest extends QuestObject {
    public Quest(long id, String rawTitle) {
        super(id, rawTitle);
    }
}
