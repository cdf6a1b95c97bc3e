/*
 * Checks whether one player's FTB Quests team has finished a configured quest, reaching the mod
 * only through reflection. check first confirms the mod is loaded, then Api.open looks up the
 * server quest file and the needed methods by name on every call, teamData finds the player's
 * team, resolve turns the requirement text into one quest object, and isCompleted is invoked on
 * the team with that quest. Any reflective, linkage or runtime failure is logged and reported as
 * ERROR instead of being thrown. A Check carries the resolved title on success, or the sorted
 * candidate ids when a name matches several quests.
 */
package net.ixlatia.metrading.compat.ftbquests;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.ixlatia.metrading.METrading;
import net.ixlatia.metrading.platform.Platform;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Reflective FTB Quests adapter. Loading this class never imports or links FTB Quests; only
 * {@link #check} calls into it after an explicit loaded-mod check.
 */
public final class FtbQuestsCompat {
    public static final String MOD_ID = "ftbquests";

    /**
     * resolve also uses COMPLETE to mean that the requirement named exactly one quest, not that
     * the quest is finished.
     */
    public enum Result {
        COMPLETE,
        INCOMPLETE,
        NOT_INSTALLED,
        NOT_READY,
        NOT_FOUND,
        AMBIGUOUS,
        ERROR
    }

    /**
     * matchingIds is non-empty only for AMBIGUOUS, and resolvedTitle only after a quest was
     * resolved.
     */
    public record Check(Result result, String resolvedTitle, List<String> matchingIds) {
        static Check of(Result result) {
            return new Check(result, "", List.of());
        }
    }

    /** Verifies an exact configured quest name or stable id for one player's FTB team. */
    public static Check check(ServerPlayer player, String requirement) {
        if (!Platform.get().isModLoaded(MOD_ID)) return Check.of(Result.NOT_INSTALLED);
        try {
            // Nothing is cached, so each check reflects anew; a null INSTANCE makes open throw
            // IllegalStateException, which lands in the catch as ERROR rather than NOT_READY.
            Api api = Api.open();
            Object team = api.teamData(player);
            // No team yet (a null or empty Optional from TeamData.get) is reported as NOT_READY.
            if (team == null) return Check.of(Result.NOT_READY);

            Resolution resolved = api.resolve(requirement);
            // NOT_FOUND and AMBIGUOUS pass straight through, with AMBIGUOUS keeping its candidate
            // ids.
            if (resolved.result != Result.COMPLETE) {
                return new Check(resolved.result, "", resolved.matchingIds);
            }
            // A null or non-Boolean return fails this cast with a RuntimeException, which becomes
            // ERROR below.
            boolean completed = (Boolean) api.isCompleted.invoke(team, resolved.quest);
            return new Check(completed ? Result.COMPLETE : Result.INCOMPLETE,
                    resolved.title, List.of());
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            METrading.LOGGER.warn(
                    "Could not verify configured FTB Quests requirement '{}'; keeping tier locked",
                    requirement, exception);
            return Check.of(Result.ERROR);
        }
    }

    /**
     * quest is non-null only when result is COMPLETE.
     */
    private record Resolution(Result result, Object quest, String title, List<String> matchingIds) {
    }

    private static final class Api {
        private final Object file;
        private final Method getTeamData;
        private final Method get;
        private final Method getAllObjects;
        private final Method isCompleted;
        private final Method getRawTitle;
        private final Method getId;
        private final Class<?> questClass;

        private Api(Object file, Method getTeamData, Method get, Method getAllObjects,
                Method isCompleted, Method getRawTitle, Method getId, Class<?> questClass) {
            this.file = file;
            this.getTeamData = getTeamData;
            this.get = get;
            this.getAllObjects = getAllObjects;
            this.isCompleted = isCompleted;
            this.getRawTitle = getRawTitle;
            this.getId = getId;
            this.questClass = questClass;
        }

        /**
         * The loader is this class's own, so FTB Quests must be visible from it; passing false to
         * Class.forName loads the classes without running their static initializers for the lookup
         * alone.
         */
        static Api open() throws ReflectiveOperationException {
            ClassLoader loader = FtbQuestsCompat.class.getClassLoader();
            Class<?> serverFile = Class.forName(
                    "dev.ftb.mods.ftbquests.quest.ServerQuestFile", false, loader);
            Field instance = serverFile.getField("INSTANCE");
            Object file = instance.get(null);
            if (file == null) throw new IllegalStateException("FTB Quests server file is not ready");

            Class<?> questObject = Class.forName(
                    "dev.ftb.mods.ftbquests.quest.QuestObject", false, loader);
            Class<?> quest = Class.forName("dev.ftb.mods.ftbquests.quest.Quest", false, loader);
            Class<?> teamData = Class.forName("dev.ftb.mods.ftbquests.quest.TeamData", false, loader);
            // getMethod finds public methods only, and any missing one throws
            // NoSuchMethodException, giving ERROR; TeamData.get is invoked later with a null
            // receiver, so it is expected to be static.
            return new Api(
                    file,
                    teamData.getMethod("get", Player.class),
                    serverFile.getMethod("get", long.class),
                    serverFile.getMethod("getAllObjects"),
                    teamData.getMethod("isCompleted", questObject),
                    questObject.getMethod("getRawTitle"),
                    questObject.getMethod("getId"),
                    quest);
        }

        Object teamData(ServerPlayer player) throws ReflectiveOperationException {
            Object result = getTeamData.invoke(null, player);
            // Accepts either an Optional or a plain return value, and maps an empty Optional to
            // null.
            return result instanceof Optional<?> optional ? optional.orElse(null) : result;
        }

        Resolution resolve(String configured) throws ReflectiveOperationException {
            String trimmed = configured.trim();
            // The prefix is case-insensitive and may be padded, so " ID: 0x1A2B " yields hex
            // "1A2B", parsed as 6699; unsigned parsing also accepts 16-digit ids whose top bit is
            // set, such as "ffffffffffffffff".
            if (trimmed.regionMatches(true, 0, "id:", 0, 3)) {
                String hex = trimmed.substring(3).trim();
                if (hex.startsWith("0x") || hex.startsWith("0X")) hex = hex.substring(2);
                try {
                    Object quest = get.invoke(file, Long.parseUnsignedLong(hex, 16));
                    // An id that maps to nothing or to a non-Quest object counts as NOT_FOUND.
                    return questClass.isInstance(quest)
                            ? new Resolution(Result.COMPLETE, quest, title(quest), List.of())
                            : new Resolution(Result.NOT_FOUND, null, "", List.of());
                } catch (NumberFormatException ignored) {
                    // Non-hex text, or nothing after "id:", gives NOT_FOUND rather than ERROR.
                    return new Resolution(Result.NOT_FOUND, null, "", List.of());
                }
            }

            // Titles and the requirement are both trimmed and compared ignoring case; a blank
            // requirement matches every quest whose raw title is null, blank or unreadable.
            List<Object> matches = quests().stream()
                    .filter(quest -> title(quest).equalsIgnoreCase(trimmed))
                    .toList();
            if (matches.isEmpty()) return new Resolution(Result.NOT_FOUND, null, "", List.of());
            if (matches.size() > 1) {
                // Ids use the same "id:<hex>" form that resolve parses, so one can be copied into
                // the config; the sort is by string, so "id:10" comes before "id:9".
                List<String> ids = matches.stream()
                        .map(quest -> "id:" + id(quest))
                        .sorted(Comparator.naturalOrder())
                        .toList();
                return new Resolution(Result.AMBIGUOUS, null, "", ids);
            }
            Object quest = matches.get(0);
            return new Resolution(Result.COMPLETE, quest, title(quest), List.of());
        }

        private List<Object> quests() throws ReflectiveOperationException {
            Object result = getAllObjects.invoke(file);
            // A non-Collection result yields no quests, so every name lookup ends as NOT_FOUND.
            if (!(result instanceof Collection<?> collection)) return List.of();
            List<Object> quests = new ArrayList<>();
            for (Object object : collection) {
                if (questClass.isInstance(object)) quests.add(object);
            }
            return quests;
        }

        /**
         * Only reflective failures are swallowed here, so one unreadable title counts as ""
         * instead of ending the whole search.
         */
        private String title(Object quest) {
            try {
                Object title = getRawTitle.invoke(quest);
                return title == null ? "" : title.toString().trim();
            } catch (ReflectiveOperationException ignored) {
                return "";
            }
        }

        /**
         * The unsigned, lower-case hex matches what resolve parses, so the ids it prints
         * round-trip.
         */
        private String id(Object quest) {
            try {
                return Long.toUnsignedString((Long) getId.invoke(quest), 16)
                        .toLowerCase(Locale.ROOT);
            } catch (ReflectiveOperationException ignored) {
                return "unknown";
            }
        }
    }

    private FtbQuestsCompat() {
    }
}
