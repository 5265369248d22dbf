package com.mivorio.dev230101.app298737;

import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of tracks with a current index and the modes that decide which track plays next.
 * <p/>
 * PlaylistExpander builds a playlist from the track arrays. PlaylistLoader reads and writes one as
 * a JSON file in the app's files.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum SortMode { MANUAL }

    /**
     * MANUAL is the user asking for the next track. AUTOMATIC is a track that has finished playing.
     */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * A key in the default preferences. When present, it overrides the playlist_expandable
     * resource.
     */
    private static final String PREF_PLAYLIST_EXPANDABLE = "com.mivorio.dev230101.app298737.pref.PLAYLIST_EXPANDABLE";

    private static final Object syncLock = new Object();

    public String id;
    public String name;
    public String title;
    public String assetFolder;
    public SortMode sortMode;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public long lastModified;
    public List<AudioItem> items = new ArrayList<>();
    public String ownerClassName;
    public int playbackPosition;

    // -1 when no track is selected
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Takes the playlist the loader has read. The loader holds all of it, so the context is not
     * needed.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        Playlist loaded = loader.playlist;
        id = loaded.id;
        name = loaded.name;
        title = loaded.title;
        assetFolder = loaded.assetFolder;
        sortMode = loaded.sortMode;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        lastModified = loaded.lastModified;
        items = loaded.items;
        ownerClassName = loaded.ownerClassName;
        currentIndex = loaded.currentIndex;
        sync();
    }

    /**
     * The playlists are the same logical playlist when their ids match, even if their tracks or
     * modes differ.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list clears the selection.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves back one track. Before the first track, or with none selected, it wraps to the last.
     * An empty playlist stays at -1.
     */
    public int previous() {
        int count = size();
        if (count > 0) {
            currentIndex = currentIndex > 0 ? currentIndex - 1 : count - 1;
        }
        return currentIndex;
    }

    /**
     * MANUAL moves forward one track and wraps to the first after the last. AUTOMATIC follows the
     * repeat mode: ONE_TRACK stays on the track, ALL_TRACKS wraps like MANUAL, and OFF (or no mode)
     * returns -1 after the last track, leaving the index unchanged. With no track selected both
     * start at the first. An empty playlist returns -1.
     */
    public int next(AdvanceMode mode) {
        int count = size();
        if (count == 0) {
            return -1;
        }
        if (mode == AdvanceMode.AUTOMATIC && currentIndex != -1) {
            if (repeatMode == RepeatMode.ONE_TRACK) {
                return currentIndex;
            }
            if (repeatMode != RepeatMode.ALL_TRACKS && currentIndex >= count - 1) {
                return -1;
            }
        }
        currentIndex = currentIndex < count - 1 ? currentIndex + 1 : 0;
        return currentIndex;
    }

    /**
     * The cache knows a track by its uri.
     */
    public String getCacheEntry(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Playlists are filled on the manager's worker thread and read on the main thread. Writers call
     * this after filling a playlist and readers before reading one, so the reader sees every field.
     */
    static void sync() {
        synchronized (syncLock) {
            // Entering and leaving the lock is the whole work
        }
    }

    /**
     * True when the playlist is loaded, expanded and saved by the playlist manager. False when the
     * activity builds it from the track arrays each time. The default preference overrides the
     * resource.
     */
    static boolean isExpandable(Context context) {
        boolean expandable = context.getResources().getBoolean(R.bool.playlist_expandable);
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_PLAYLIST_EXPANDABLE, expandable);
    }

    //JSON

    private Playlist(JSONObject json) throws JSONException {
        id = json.optString("id", null);
        name = json.optString("name", null);
        title = json.optString("title", null);
        assetFolder = json.optString("assetFolder", null);
        sortMode = json.has("sortMode") ? SortMode.valueOf(json.getString("sortMode")) : null;
        shuffleMode = json.has("shuffleMode") ? ShuffleMode.valueOf(json.getString("shuffleMode")) : null;
        repeatMode = json.has("repeatMode") ? RepeatMode.valueOf(json.getString("repeatMode")) : null;
        currentIndex = json.getInt("currentIndex");
        ownerClassName = json.optString("ownerClassName", null);
        lastModified = json.getLong("lastModified");
        JSONArray jsonItems = json.getJSONArray("items");
        for (int i = 0; i < jsonItems.length(); i++) {
            JSONObject jsonItem = jsonItems.getJSONObject(i);
            AudioItem item = new AudioItem();
            item.uri = jsonItem.optString("uri", null);
            item.title = jsonItem.optString("title", null);
            item.album = jsonItem.optString("album", null);
            item.artist = jsonItem.optString("artist", null);
            item.year = jsonItem.optString("year", null);
            item.description = jsonItem.optString("description", null);
            item.trackType = AudioItem.TrackType.valueOf(jsonItem.getString("trackType"));
            items.add(item);
        }
    }

    /**
     * Null fields are left out of the JSON, and read back as null.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("title", title);
        json.put("assetFolder", assetFolder);
        json.put("sortMode", sortMode != null ? sortMode.name() : null);
        json.put("shuffleMode", shuffleMode != null ? shuffleMode.name() : null);
        json.put("repeatMode", repeatMode != null ? repeatMode.name() : null);
        json.put("currentIndex", currentIndex);
        json.put("ownerClassName", ownerClassName);
        json.put("lastModified", lastModified);
        JSONArray jsonItems = new JSONArray();
        for (int i = 0; i < size(); i++) {
            AudioItem item = items.get(i);
            JSONObject jsonItem = new JSONObject();
            jsonItem.put("uri", item.uri);
            jsonItem.put("title", item.title);
            jsonItem.put("album", item.album);
            jsonItem.put("artist", item.artist);
            jsonItem.put("year", item.year);
            jsonItem.put("description", item.description);
            jsonItem.put("trackType", item.trackType.name());
            jsonItems.put(jsonItem);
        }
        json.put("items", jsonItems);
        return json;
    }

    /**
     * Builds a playlist from the track arrays. The context's class names the playlist, so every
     * expander made by one activity builds the same logical playlist.
     */
    public static class PlaylistExpander {

        public enum ExpandState { PENDING, RUNNING, EXPANDED, CANCELLED, FAILED }

        public volatile ExpandState expandState = ExpandState.PENDING;
        public String path;
        public String ownerClassName;
        public SortMode sortMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;

        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistExpander(Context context) {
            this(context.getClass().getName(), context.getClass().getSimpleName());
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The arrays run in parallel: item i has file i, title i, description i and type i.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem item = new AudioItem();
                item.uri = files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                item.trackType = AudioItem.TrackType.fromName(types[i]);
                items.add(item);
            }
        }

        /**
         * A cancelled expander stays cancelled and may hold only some of the tracks.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!isCancelled()) {
                expandState = ExpandState.RUNNING;
                setTracks(files, titles, descriptions, types);
                if (!isCancelled()) {
                    expandState = ExpandState.EXPANDED;
                }
            }
            return this;
        }

        /**
         * The playlist is new, so it is stamped with the current time and has no track selected.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.title = name;
            playlist.assetFolder = path;
            playlist.sortMode = sortMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.lastModified = System.currentTimeMillis();
            playlist.items = new ArrayList<>(items);
            playlist.ownerClassName = ownerClassName;
            sync();
            return playlist;
        }

        public void cancel() {
            expandState = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return expandState == ExpandState.CANCELLED;
        }
    }

    /**
     * Reads or writes a playlist as one JSON object in the app's files. loadedAt is when the
     * playlist's tracks were built (its lastModified), so a playlist grows stale a set time after
     * it was expanded, however often it is saved.
     */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, RUNNING, LOADED, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        public long loadedAt;

        private Playlist playlist;

        /**
         * For loading.
         */
        public PlaylistLoader() {
        }

        /**
         * For saving the given playlist.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
            this.loadedAt = playlist.lastModified;
        }

        /**
         * A missing file throws FileNotFoundException. A file that is not a playlist throws
         * IOException and leaves the state FAILED. A cancelled load returns with no playlist.
         */
        public void load(Context context, String fileName) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                InputStream in = context.openFileInput(fileName);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                if (isCancelled()) {
                    return;
                }

                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                loadedAt = json.getLong("loadedAt");
                playlist = new Playlist(json);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException(fileName + " is not a playlist", e);
            }
            if (state == LoadState.RUNNING) {
                state = LoadState.LOADED;
            }
        }

        public void save(Context context, String fileName) throws IOException {
            byte[] bytes;
            try {
                JSONObject json = playlist.toJson();
                json.put("loadedAt", loadedAt);
                bytes = json.toString().getBytes("UTF-8");
            } catch (JSONException e) {
                throw new IOException(e);
            }
            OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }
    }
}
