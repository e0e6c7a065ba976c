/*
 * Holds one story list and a position in static fields shared by every caller in the process. One
 * lock guards both, so set writes them together, but each getter reads alone; the list reference
 * is stored as passed.
 */
package org.ralnevan.mpr.common.stories;

import java.util.List;

import org.ralnevan.mpr.common.api.Story;

public class LargeTransactionSingleton {
    private static final Object lock = new Object();
    private static List<Story> sStories;
    private static int sIndex;

    public static void set(List<Story> stories, int index) {
        synchronized (lock) {
            sStories = stories;
            sIndex = index;
        }
    }

    public static int getIndex() {
        synchronized (lock) {
            return sIndex;
        }
    }

    public static List<Story> getStories() {
        synchronized (lock) {
            return sStories;
        }
    }

}
