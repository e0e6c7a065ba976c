/*
 * Keeps bookmarked stories in the private "bookmarks" SharedPreferences file and announces each
 * change with a local broadcast. addBookmark stores the story and appends its id to the order
 * string. It then starts an AudioDownload if there is audio and no cached file yet. Removal and
 * clearing delete the cached audio files too. getBookmarks rebuilds the stories from the stored
 * XML under the shared date-format lock.
 */
package org.ralnevan.mpr.common.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Bookmarked stories, kept in a preferences file: each story's raw XML under its id, and the ids
 * in the order added under KEY_ORDER. A bookmarked story with audio has that audio downloaded to
 * its cache file for offline play.
 */
public class Bookmarks {

    /**
     * Sent through LocalBroadcastManager, so only receivers in this app get them.
     */
    private static final String BROADCAST_ADDED = "org.ralnevan.mpr.common.broadcast.BOOKMARK_ADDED";
    private static final String BROADCAST_REMOVED = "org.ralnevan.mpr.common.broadcast.BOOKMARK_REMOVED";

    private static final String PREFS_NAME = "bookmarks";
    private static final String KEY_ORDER = "order";

    private Context mContext;
    private SharedPreferences mPrefs;

    public Bookmarks(Context context) {
        // The application context is kept, so holding a Bookmarks does not keep an activity alive.
        mContext = context.getApplicationContext();
        mPrefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean isBookmarked(int id) {
        // The id key alone decides this; the order list is not consulted.
        return mPrefs.contains(String.valueOf(id));
    }

    public void addBookmark(final Story story) {
        String id = String.valueOf(story.getId());
        // A story already bookmarked is not added twice, but the audio check and the broadcast
        // still run.
        if (!mPrefs.contains(id)) {
            String order = mPrefs.getString(KEY_ORDER, "");
            mPrefs.edit()
                    .putString(id, story.getRaw())
                    .putString(KEY_ORDER, order.isEmpty() ? id : order + "," + id)
                    .apply();
        }
        // The download only starts when the cached file is missing, so a story already downloaded
        // is not fetched again.
        if (story.hasAudio() && !getCacheFile(mContext, story).exists())
            new AudioDownload(story).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        send(BROADCAST_ADDED);
    }

    public void removeBookmark(Story story) {
        removeBookmark(story.getId());
    }

    public void removeBookmark(int id) {
        List<String> order = getOrder();
        // Removes the first matching id; an id not in the list leaves the order unchanged.
        order.remove(String.valueOf(id));
        mPrefs.edit()
                .remove(String.valueOf(id))
                .putString(KEY_ORDER, join(order))
                .apply();
        // Deletion of a missing file simply returns false, so removing an unknown id is harmless.
        getCacheFile(mContext, id).delete();
        send(BROADCAST_REMOVED);
    }

    public void clearBookmarks() {
        // Files are deleted before the prefs are cleared, because the ids come from the order
        // string.
        for (String id : getOrder())
            getCacheFile(mContext, Integer.parseInt(id)).delete();
        mPrefs.edit().clear().apply();
        send(BROADCAST_REMOVED);
    }

    /**
     * The bookmarked stories in the order they were added.
     */
    public List<Story> getBookmarks() {
        List<Story> stories = new ArrayList<Story>();
        // Story.fromXml uses the date formats shared with Api, so this takes the same lock as
        // Api.getFeed.
        synchronized (Api.DATE_FORMAT_IN) {
            for (String id : getOrder()) {
                try {
                    // A missing entry passes null to fromXml, and that failure is logged and
                    // skipped like any unreadable one.
                    stories.add(Story.fromXml(mPrefs.getString(id, null)));
                } catch (Exception e) {
                    Log.e("bookmarks", "Unreadable bookmark " + id, e);
                }
            }
        }
        return stories;
    }

    /**
     * Where the audio of a bookmarked story is kept.
     */
    public static File getCacheFile(Context context, Story story) {
        return getCacheFile(context, story.getId());
    }

    private static File getCacheFile(Context context, int id) {
        // Files live in internal storage and are named from the id, e.g. "bookmark_audio_42".
        return new File(context.getFilesDir(), "bookmark_audio_" + id);
    }

    private List<String> getOrder() {
        List<String> ids = new ArrayList<String>();
        // Splitting "" gives one empty string, which the isEmpty check drops, so no order gives an
        // empty list.
        for (String id : mPrefs.getString(KEY_ORDER, "").split(","))
            if (!id.isEmpty())
                ids.add(id);
        return ids;
    }

    private static String join(List<String> ids) {
        StringBuilder sb = new StringBuilder();
        // A comma goes before every id but the first: ["3","7"] gives "3,7".
        for (String id : ids)
            sb.append(sb.length() > 0 ? "," : "").append(id);
        return sb.toString();
    }

    private void send(String action) {
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(action));
    }

    /**
     * Downloads a story's audio to a temporary file and moves it to the cache file when complete,
     * so the player never sees a partial file. If the bookmark was removed meanwhile, the file goes.
     */
    private class AudioDownload extends AsyncTask<Void, Void, Void> {

        private Story mStory;

        AudioDownload(Story story) {
            mStory = story;
        }

        @Override
        protected Void doInBackground(Void... params) {
            File file = getCacheFile(mContext, mStory);
            // The ".part" file shares the cache file's name, so a partial download never takes the
            // name the player reads.
            File part = new File(file.getPath() + ".part");
            try {
                OutputStream out = new FileOutputStream(part);
                try {
                    Api.download(mStory.getAudioUrl(), out);
                } finally {
                    out.close();
                }
                // Only a finished download is renamed; a failed rename is logged like a failed
                // download.
                if (!part.renameTo(file))
                    throw new IOException("Could not move " + part);
            } catch (IOException e) {
                Log.e("bookmarks", "Audio download failed for " + mStory.getAudioUrl(), e);
            } finally {
                // After a successful rename the part file no longer exists, so this only cleans up
                // after a failure.
                part.delete();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after the download. It deletes the file if the bookmark was
            // removed while downloading, since removeBookmark's delete may have come before the
            // rename.
            if (!isBookmarked(mStory.getId()))
                getCacheFile(mContext, mStory).delete();
        }
    }
}
