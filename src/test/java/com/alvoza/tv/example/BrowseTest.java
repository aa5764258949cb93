/*
 * Runs MainActivity under Robolectric the way a remote would: keys go through the view root, so
 * unhandled arrows move focus, and checks wait on the focused row, the visible fragment, the
 * detail pane or the latest toast rather than on looper steps, since NAS answers arrive
 * asynchronously. open() signs in and builds the screen for each test. nas() records what a test
 * adds under target/nas-root so that removeMade deletes it afterwards. Opening a file is checked
 * through the next intent TestHost saw started and, for the built-in players, the sticky
 * EventFileMsg left on EventBus.
 */
package com.alvoza.tv.example;

import static android.view.KeyEvent.*;
import static com.alvoza.tv.example.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.alvoza.tv.example.model.OSFile;
import com.alvoza.tv.example.model.TimelineSection;
import com.alvoza.tv.example.model.eventbus.EventFileMsg;
import com.alvoza.tv.example.ui.MainActivity;
import com.alvoza.tv.example.ui.PersonalActivity;
import com.alvoza.tv.example.ui.audioplayer.AudioPlayerActivity;
import com.alvoza.tv.example.ui.fragments.*;
import com.alvoza.tv.example.ui.pictureViewActivity.PictureViewActivity;
import com.alvoza.tv.example.utils.FileUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;
import java.time.Duration;

import androidhost.TvResources;
import java.util.ArrayList;
import java.util.List;

/** The main screen on a TV (960x540, never in touch mode), driven by D-pad keys, against the NAS stand-in. */
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi", shadows = TvResources.class)
public class BrowseTest extends AppTest {

    private MainActivity main;
    private ActivityController<MainActivity> controller;
    /**
     * Roots added through nas(), deleted recursively after each test.
     */
    private final List<File> made = new ArrayList<>();

    /** A file or folder of the NAS stand-in's tree (target/nas-root), gone after the test. */
    private File nas(String path) {
        // The path is relative to the test's working directory.
        File file = new File("target/nas-root", path);
        made.add(file);
        return file;
    }

    @After
    public void removeMade() throws Exception {
        for (File file : made) {
            if (file.exists()) {
                // Files.walk lists a folder before its contents; reverse order deletes the deepest
                // paths first, so each folder is empty by the time it is deleted.
                try (Stream<Path> all = Files.walk(file.toPath())) {
                    all.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
            }
        }
    }

    private void open() throws Exception {
        // Signs in before the activity is built, so the activity starts with an account.
        TestHost.signIn();
        // Out of touch mode, as on a TV, focus is kept on and drawn for the focused view; this is
        // set before setup so the views start that way.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Gives the window focus, as a shown TV app has, so that findFocus in focused() reports
        // the focused row.
        controller.windowFocusChanged(true);
        main = controller.get();
        // Registers the mp4 and txt extensions with the shadowed MimeTypeMap so that the types
        // viewed() reads from the intents can be resolved.
        org.robolectric.Shadows.shadowOf(android.webkit.MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        org.robolectric.Shadows.shadowOf(android.webkit.MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        // The nav's private-space entry holds the first focus.
        focused("私人空间");
    }

    /** Presses keys on the remote: through the window, so unhandled arrows move focus. */
    private void keys(int... codes) {
        for (int code : codes) {
            press(code);
            settle();
        }
    }

    private void press(int code) {
        // Each key is 200 ms later on the shadowed uptime clock, so event times rise from one key
        // to the next.
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        long t = SystemClock.uptimeMillis();
        // Down and up share one time stamp, like a quick press.
        main.getWindow().getDecorView().getViewRootImpl().dispatchInputEvent(new KeyEvent(t, t, ACTION_DOWN, code, 0));
        main.getWindow().getDecorView().getViewRootImpl().dispatchInputEvent(new KeyEvent(t, t, ACTION_UP, code, 0));
    }

    private static void settle() {
        // Waits for 300 ms of real time through waitFor, leaving room for answers from other
        // threads to land.
        long end = System.currentTimeMillis() + 300;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    private Fragment shown() {
        // Returns the first visible fragment in the activity's manager, or null while none is
        // visible.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) return f;
        }
        return null;
    }

    private String text(int id) {
        return ((TextView) shown().getView().findViewById(id)).getText().toString();
    }

    /** Waits until the focused row is the one named. */
    private void focused(String name) {
        waitFor(() -> {
            // The focused view is a row, and its txt_name label names it; a focused view without
            // that label never matches.
            View row = main.getWindow().getDecorView().findFocus();
            TextView label = row == null ? null : row.findViewById(R.id.txt_name);
            return label != null && label.getText().toString().equals(name);
        });
    }

    private void shows(Class<?> type) {
        waitFor(() -> type.isInstance(shown()));
    }

    /** The sticky list and index that the started activity was handed. */
    private String handOff(Class<?> type) {
        Intent intent = TestHost.nextStarted();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Removing the sticky event means a later handOff can only see a new one; the result reads
        // like "1 [a.png, b.png]", with the start index first and then the names.
        EventFileMsg msg = EventBus.getDefault().removeStickyEvent(EventFileMsg.class);
        List<String> names = new ArrayList<>();
        for (OSFile f : msg.getOSFileList()) names.add(f.getName());
        return msg.getStartIndex() + " " + names;
    }

    private String viewed() {
        Intent intent = TestHost.nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        String url = intent.getDataString();
        // Keeps the decoded text after "path=" in the data URL, giving e.g. "video/mp4
        // /Videos/holiday.mp4".
        return intent.getType() + " " + android.net.Uri.decode(url.substring(url.indexOf("path=") + 5));
    }

    private void noMore() {
        // Paging has ended once the no-more-to-load toast is the latest toast.
        waitFor(() -> main.getString(R.string.no_more_to_load).equals(ShadowToast.getTextOfLatestToast()));
        settle();
    }

    @Test
    public void mainScreenShowsUserClockWifiAndSwitchesRootsAndTabs() throws Exception {
        open();
        // The clock shows HH:mm.
        assertTrue(((TextView) main.findViewById(R.id.tv_timer_time)).getText().toString().matches("\\d\\d:\\d\\d"));
        // the TV is on Wi-Fi with a signal of -65 dBm
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setRssi(-65);
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        ImageView icon = main.findViewById(R.id.iv_wifi);
        // Waits until the app has read the new connection and drawn the icon it uses for this
        // signal.
        waitFor(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.wifi_3);
        // Up moves from the nav to the tabs, and right steps through them in the order all files,
        // images, videos, audios.
        keys(KEYCODE_DPAD_UP, KEYCODE_DPAD_RIGHT);
        shows(PrivateImagesFragment.class);
        keys(KEYCODE_DPAD_RIGHT);
        shows(PrivateVideosFragment.class);
        keys(KEYCODE_DPAD_RIGHT);
        shows(PrivateAudiosFragment.class);
        keys(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT, KEYCODE_DPAD_LEFT);
        shows(PrivateAllFilesFragment.class);
        // Left from the first tab returns to the nav, then down walks the roots in order: offline,
        // public, USB.
        keys(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_DOWN);
        shows(OfflineFilesFragment.class);
        keys(KEYCODE_DPAD_DOWN);
        shows(PublicFilesFragment.class);
        keys(KEYCODE_DPAD_DOWN);
        shows(UsbFilesFragment.class);
        // Back on private space, the all-files tab is shown again.
        keys(KEYCODE_DPAD_UP, KEYCODE_DPAD_UP, KEYCODE_DPAD_UP);
        shows(PrivateAllFilesFragment.class);

        main.findViewById(R.id.layout_nav_top_personal).performClick();
        Intent personal = TestHost.nextStarted();
        assertEquals(PersonalActivity.class.getName(), personal.getComponent().getClassName());
        // The personal screen receives the signed-in user's nickname and a full avatar URL as
        // extras.
        assertEquals("demo", personal.getStringExtra("nickname"));
        assertEquals("https://api.nas-cloud.example/avatar/10001.png", personal.getStringExtra("avatar"));

        // the root entry alone is shown: Back goes to the exit prompt at once
        keys(KEYCODE_BACK);
        assertTrue(ShadowToast.showedToast(main.getString(R.string.press_again_to_exit)));
        assertTrue(!main.isFinishing());
        // A second Back while the prompt stands finishes the activity.
        keys(KEYCODE_BACK);
        assertTrue(main.isFinishing());
    }

    @Test
    public void privateFilesOpenFoldersRestoreRowsAndHandFilesOver() throws Exception {
        open();
        // Centre opens the private root; its rows begin with Documents, and three rows down is
        // Pictures.
        keys(KEYCODE_DPAD_CENTER);
        focused("Documents");
        keys(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN);
        // The detail pane follows the focused row, showing its name and then its place under the
        // root.
        assertEquals("Pictures 私人空间/Pictures", text(R.id.text_right_name) + " " + text(R.id.text_right_place));
        keys(KEYCODE_DPAD_CENTER);
        // Inside Pictures the folder Trip comes first, so two rows down is photo_2.png.
        focused("Trip");
        keys(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN);
        assertEquals("photo_2.png 私人空间/Pictures/photo_2.png", text(R.id.text_right_name) + " " + text(R.id.text_right_place));
        // The time is shown as yyyy-MM-dd HH:mm:ss and the size in KB.
        assertTrue(text(R.id.text_right_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(text(R.id.text_right_space).matches("[\\d.]+ KB"));
        keys(KEYCODE_DPAD_CENTER);
        // Only the folder's pictures are handed over, without Trip, so photo_2.png is at index 1
        // of them.
        assertEquals("1 [photo_1.png, photo_2.png, photo_3.png, photo_4.png, photo_5.png, spinner.gif]",
                handOff(PictureViewActivity.class));

        keys(KEYCODE_BACK);
        // Back restores focus to the row that was opened.
        focused("Pictures");
        // Two rows up is the Empty folder, whose page shows the empty-folder text.
        keys(KEYCODE_DPAD_UP, KEYCODE_DPAD_UP, KEYCODE_DPAD_CENTER);
        waitFor(() -> shown().getView().findViewById(R.id.txt_content) != null
                && text(R.id.txt_content).equals(main.getString(R.string.dir_is_empty)));
        keys(KEYCODE_BACK);
        focused("Empty");
        // One row below Empty is Music, whose rows start at evening_song.wav.
        keys(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        focused("evening_song.wav");
        keys(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        // The player gets the folder's songs along with the index of the focused one.
        assertEquals("1 [evening_song.wav, morning_tune.wav, short_beep.wav]", handOff(AudioPlayerActivity.class));
        keys(KEYCODE_BACK);
        focused("Music");
        // Documents, at the top, lists manual.pdf before readme.txt.
        keys(KEYCODE_DPAD_UP, KEYCODE_DPAD_UP, KEYCODE_DPAD_CENTER);
        focused("manual.pdf");
        keys(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        // A text file goes to the system viewer with its NAS path.
        assertEquals("text/plain /Documents/readme.txt", viewed());
        // Two Backs return from Documents to the nav entry.
        keys(KEYCODE_BACK, KEYCODE_BACK);
        focused("私人空间");
    }

    @Test
    public void offlinePublicAndUsbRootsOpenAndComeBackToTheirEntry() throws Exception {
        open();
        // Left, down, right and centre move from private space to the next root's entry and open
        // it, here the offline root.
        keys(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER);
        focused("podcast_episode.wav");
        // Places under the offline root start with its nav name.
        assertEquals("离线下载/podcast_episode.wav", text(R.id.text_right_place));
        keys(KEYCODE_DPAD_CENTER);
        // A single song is handed over at index 0.
        assertEquals("0 [podcast_episode.wav]", handOff(AudioPlayerActivity.class));
        keys(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        // A video goes to the system player with its full path on the NAS.
        assertEquals("video/mp4 /sata/download/complete/trailer.mp4", viewed());
        keys(KEYCODE_BACK);
        focused("离线下载");

        // The same keys from the offline entry open the public root.
        keys(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER);
        focused("Music");
        keys(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        assertEquals("公共空间/family.png", text(R.id.text_right_place));
        assertEquals("0 [family.png]", handOff(PictureViewActivity.class));
        keys(KEYCODE_BACK);
        focused("公共空间");

        // The same keys then open the USB root, where DCIM comes before Movies.
        keys(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER);
        focused("DCIM");
        keys(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        focused("home_movie.mp4");
        keys(KEYCODE_DPAD_CENTER);
        assertEquals("video/mp4 /sata/usbdisk/Movies/home_movie.mp4", viewed());
        keys(KEYCODE_BACK);
        // Each Back gives focus to the entry it came from, up to the root's nav entry.
        focused("Movies");
        keys(KEYCODE_BACK);
        focused("USB硬盘");
    }

    @Test
    public void picturesTimelineHasDateHeadersNewestFirstPagesAndOpensThePicture() throws Exception {
        open();
        keys(KEYCODE_DPAD_UP, KEYCODE_DPAD_RIGHT);
        shows(PrivateImagesFragment.class);
        RecyclerView grid = shown().getView().findViewById(R.id.recycler_view);
        // Waits for the first page before moving into the grid.
        waitFor(() -> grid.getAdapter().getItemCount() > 0);
        // Down and right enter the grid.
        keys(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT);
        // Each Down scrolls and loads further pages; the loop stops at the no-more toast or after
        // 14 presses.
        for (int i = 0; i < 14 && !main.getString(R.string.no_more_to_load).equals(ShadowToast.getTextOfLatestToast()); i++) {
            keys(KEYCODE_DPAD_DOWN);
        }
        noMore();
        keys(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT);
        com.chad.library.adapter.base.BaseQuickAdapter<?, ?> adapter = (com.chad.library.adapter.base.BaseQuickAdapter<?, ?>) grid.getAdapter();
        // Sorts above any yyyy-MM-dd header with a year below 9999, so the first header passes the
        // decreasing check.
        String header = "9999";
        int files = 0;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            TimelineSection s = (TimelineSection) adapter.getItem(i);
            if (s.isHeader) {
                // Headers strictly decrease, so dates run newest first and none repeats.
                assertTrue(s.header.compareTo(header) < 0);
                header = s.header;
            } else {
                // cttime is in seconds; each file sits under the header of its own day.
                assertEquals(header, FileUtils.formatTime(s.t.getCttime() * 1000L, "yyyy-MM-dd"));
                // File positions count files only, skipping headers: 0, 1, 2 and so on.
                assertEquals(files++, s.getPosition());
            }
        }
        // Eight pictures in all across the pages.
        assertEquals(8, files);
        // The picture in the focused cell.
        OSFile picture = ((TimelineSection) adapter.getItem(grid.getChildAdapterPosition(grid.getFocusedChild()))).t;
        keys(KEYCODE_DPAD_CENTER);
        String handed = handOff(PictureViewActivity.class);
        // Parses the handoff: for "1 [a, b]" index 1 picks " b", trimmed to b, which must be the
        // focused picture.
        assertEquals(picture.getName(), handed.substring(handed.indexOf('[') + 1).split("[,\\]]")[Integer.parseInt(handed.split(" ")[0])].trim());
    }

    @Test
    public void videosGridPagesAndHandsTheVideoToTheSystemPlayer() throws Exception {
        open();
        keys(KEYCODE_DPAD_UP, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT);
        shows(PrivateVideosFragment.class);
        // The grid pages to its end without any key being pressed.
        noMore();
        keys(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER);
        // Down and right land on holiday.mp4, which goes to the system player.
        assertEquals("video/mp4 /Videos/holiday.mp4", viewed());
    }

    @Test
    public void musicListShowsDetailsPagesAndOpensThePlayerAtTheSong() throws Exception {
        open();
        keys(KEYCODE_DPAD_UP, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT);
        shows(PrivateAudiosFragment.class);
        noMore();
        // Before the list has focus, the pane already shows the first song.
        assertEquals("evening_song.wav 私人空间/Music/evening_song.wav", text(R.id.text_right_name) + " " + text(R.id.text_right_place));
        keys(KEYCODE_DPAD_DOWN);
        // The first Down focuses the first song, and the second moves to the next one.
        focused("evening_song.wav");
        keys(KEYCODE_DPAD_DOWN);
        assertEquals("morning_tune.wav", text(R.id.text_right_name));
        keys(KEYCODE_DPAD_CENTER);
        assertEquals("1 [evening_song.wav, morning_tune.wav, short_beep.wav]", handOff(AudioPlayerActivity.class));
    }

    @Test
    public void backIntoAFolderEmptiedMeanwhileShowsItEmpty() throws Exception {
        // Each root gets an Albums folder holding one empty 2019 folder, made before open so the
        // listings include them.
        File privateYear = new File(nas("private/Albums"), "2019");
        File offlineYear = new File(nas("sata/download/complete/Albums"), "2019");
        privateYear.mkdirs();
        offlineYear.mkdirs();
        open();
        keys(KEYCODE_DPAD_CENTER);
        focused("Albums");
        emptiedOnTheWay(privateYear);
        // From private space's Albums row, this key walk opens the offline root.
        keys(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER);
        focused("Albums");
        emptiedOnTheWay(offlineYear);
    }

    /** Opens the focused folder, then its one folder, which goes meanwhile: Back finds the first empty. */
    private void emptiedOnTheWay(File year) {
        keys(KEYCODE_DPAD_CENTER);
        focused("2019");
        keys(KEYCODE_DPAD_CENTER);
        // The open folder is empty, so delete removes it; Back then reloads Albums without it.
        assertTrue(year.delete());
        keys(KEYCODE_BACK);
        assertEquals(main.getString(R.string.dir_is_empty), text(R.id.txt_content));
        keys(KEYCODE_BACK);
        focused("Albums");
    }

    @Test
    public void folderAnswerAfterTheMainScreenClosedChangesNothing() throws Exception {
        open();
        keys(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT);
        focused("公共空间");
        // centre on the entry, then Back until the app ends, all before the NAS answers
        for (int key : new int[]{KEYCODE_DPAD_CENTER, KEYCODE_BACK, KEYCODE_BACK, KEYCODE_BACK}) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(200));
            // Keys go straight to the activity rather than through the view root, with no settle
            // in between.
            main.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, key));
            main.dispatchKeyEvent(new KeyEvent(ACTION_UP, key));
        }
        assertTrue(main.isFinishing());
        // Drives the finished activity through destroy; settle then gives the late folder answer
        // time to arrive after destruction.
        controller.pause().stop().destroy();
        settle();
    }

    @Test
    public void picturesAndVideosShownAgainHoldEachFileOnceUnderDateHeaders() throws Exception {
        // Two new private folders of 101 copies each push images and videos past one page.
        copies("Pictures/photo_1.png", "Bulk", ".png");
        copies("Videos/holiday.mp4", "BulkVideos", ".mp4");
        open();
        // Images tab: its grid's sections are headers and files.
        RecyclerView grid = pagedThenShownAgain();
        List<String> files = new ArrayList<>();
        int headers = 0;
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            TimelineSection s = (TimelineSection) ((com.chad.library.adapter.base.BaseQuickAdapter<?, ?>) grid.getAdapter()).getItem(i);
            if (s.isHeader) headers++; else files.add(s.t.getPath());
        }
        assertTrue(headers > 0);
        // No path appears twice: a set of the paths is as large as the list.
        assertEquals(files.size(), new java.util.HashSet<>(files).size());

        // The second call moves on to the next tab, whose grid items are plain OSFile entries.
        grid = pagedThenShownAgain();
        List<String> videos = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            videos.add(((OSFile) ((com.chad.library.adapter.base.BaseQuickAdapter<?, ?>) grid.getAdapter()).getItem(i)).getPath());
        }
        assertEquals(videos.size(), new java.util.HashSet<>(videos).size());
    }

    /** 101 copies of a NAS file in a new private folder: more than the 100 a page holds. */
    private void copies(String sample, String folder, String extension) throws Exception {
        // Registered through nas(), so the whole folder is deleted after the test.
        File dir = nas("private/" + folder);
        dir.mkdirs();
        for (int i = 0; i < 101; i++) {
            // Files are named 0 to 100 plus the extension; Files.copy throws if a name already
            // exists.
            Files.copy(new File("target/nas-root/private/" + sample).toPath(), new File(dir, i + extension).toPath());
        }
    }

    /**
     * Opens the next tab, then the main screen's own fragment for it (through the nav: 离线下载 and
     * back), pages its grid to the end, has the tab's fragment replaced by the tabs beside it, and
     * shows the own one again with a new view; returns its grid.
     */
    private RecyclerView pagedThenShownAgain() {
        keys(KEYCODE_DPAD_UP, KEYCODE_DPAD_RIGHT);
        // Leaves the tab's grid for the nav.
        toNav();
        // Down and back up on the nav bring up the main screen's own fragment for this tab; right
        // then enters its grid.
        keys(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_UP, KEYCODE_DPAD_RIGHT);
        // Kept to check that the same instance comes back later.
        Fragment own = shown();
        // Clears earlier toasts so the loop below waits for this grid's own no-more toast.
        ShadowToast.reset();
        // Up to 40 Downs page the grid to its end.
        for (int i = 0; i < 40 && !main.getString(R.string.no_more_to_load).equals(ShadowToast.getTextOfLatestToast()); i++) {
            keys(KEYCODE_DPAD_DOWN);
        }
        noMore();
        toNav();
        // Up, right and left visit the neighbouring tab and come back, which replaces the fragment
        // shown for the tab.
        keys(KEYCODE_DPAD_UP, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_LEFT);
        toNav();
        // Down and up on the nav show the own fragment again, which gets a new view.
        keys(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_UP);
        // Same object as before, now with its new view.
        assertTrue(own == shown());
        RecyclerView grid = own.getView().findViewById(R.id.recycler_view);
        // Waits for the new view's grid to be filled again.
        waitFor(() -> grid.getAdapter().getItemCount() > 0);
        settle();
        return grid;
    }

    /** Moves the focus down from the tabs, then left out of a grid, to the nav. */
    private void toNav() {
        View nav = main.findViewById(R.id.nav_bar_left);
        // At most six keys: Down first if focus is still on the tabs, then Left until the nav has
        // focus.
        for (int i = 0; i < 6 && !nav.hasFocus(); i++) {
            keys(i == 0 && !shown().getView().hasFocus() ? KEYCODE_DPAD_DOWN : KEYCODE_DPAD_LEFT);
        }
    }
}
