// Stand-in for Minecraft's GoalSelector: only what this project calls.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Runs the usable goals, lowest priority number first. */
public class GoalSelector {
    private record Entry(int priority, Goal goal, boolean[] running) {}

    private final List<Entry> goals = new ArrayList<>();

    public void addGoal(int priority, Goal goal) {
        goals.add(new Entry(priority, goal, new boolean[1]));
        goals.sort(Comparator.comparingInt(Entry::priority));
    }

    public void removeGoal(Goal goal) {
        goals.removeIf(e -> {
            if (e.goal() != goal) return false;
            if (e.running()[0]) goal.stop();
            return true;
        });
    }

    public void removeAllGoals(java.util.function.Predicate<Goal> filter) {
        goals.removeIf(e -> {
            if (!filter.test(e.goal())) return false;
            if (e.running()[0]) e.goal().stop();
            return true;
        });
    }

    /**
     * Goal flags are ignored, so every usable goal runs at once; in Minecraft only one goal holds
     * each flag, and a lower priority number takes it from an interruptable one.
     */
    public void tick() {
        for (Entry e : goals) {
            if (e.running()[0] && !e.goal().canContinueToUse()) {
                e.goal().stop();
                e.running()[0] = false;
            } else if (!e.running()[0] && e.goal().canUse()) {
                e.goal().start();
                e.running()[0] = true;
            }
            if (e.running()[0]) e.goal().tick();
        }
    }
}
