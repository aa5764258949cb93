package com.alvoza.tv.example;

import static com.alvoza.tv.example.TestHost.call;
import static com.alvoza.tv.example.TestHost.press;
import static com.alvoza.tv.example.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.alvoza.tv.example.api.ListDirAPI;
import com.alvoza.tv.example.db.SharedPreferencesHelper;
import com.alvoza.tv.example.model.OSFile;
import com.alvoza.tv.example.model.UserInfo;
import com.alvoza.tv.example.model.glide.EliCacheGlideUrl;
import com.alvoza.tv.example.ui.ImageViewerActivity;
import com.alvoza.tv.example.ui.MainActivity;
import com.alvoza.tv.example.ui.audioplayer.AudioPlayerActivity;
import com.alvoza.tv.example.ui.pictureViewActivity.PictureViewActivity;
import com.alvoza.tv.example.utils.FileUtils;
import com.bumptech.glide.load.resource.gif.GifDrawable;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Predicate;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class ViewerPlayerTest extends AppTest {

    private UserInfo user;
    private final List<MediaPlayer> players = new ArrayList<>();

    @After
    public void systemZone() {
        TimeZone.setDefault(null);
    }

    /** Signs in and opens the main screen, which readies the music player. */
    private MainActivity main() throws Exception {
        user = TestHost.signIn();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** A NAS folder's files of one kind, as the folder screens list and filter them. */
    private ArrayList<OSFile> list(String dir, Predicate<OSFile> kind) {
        List<Object> answer = call(ListDirAPI.OnListDBListener.class, l -> new ListDirAPI(user).listener(l).list(dir, "name_asc"));
        assertEquals("onSuccess", answer.get(0));
        @SuppressWarnings("unchecked")
        ArrayList<OSFile> files = (ArrayList<OSFile>) answer.get(1);
        files.removeIf(kind.negate());
        return files;
    }

    /** Every page built so far shows its picture. */
    private static boolean loaded(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (((ImageView) pager.getChildAt(i)).getDrawable() == null) {
                return false;
            }
        }
        return true;
    }

    private static ImageView page(ViewPager pager, int position) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getTag().equals(position)) {
                return (ImageView) pager.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void pictureViewerPagesWithKeysAndDownloadsTheOriginal() throws Exception {
        MainActivity main = main();
        ArrayList<OSFile> pictures = list("/Pictures/", OSFile::isImage);
        assertEquals("spinner.gif", pictures.get(5).getName());
        FileUtils.openOneOSPicture(main, 1, pictures);
        ActivityController<PictureViewActivity> controller =
                Robolectric.buildActivity(PictureViewActivity.class, TestHost.nextStarted()).setup();
        PictureViewActivity viewer = controller.get();
        ViewPager pager = viewer.findViewById(R.id.switch_viewer);
        View left = viewer.findViewById(R.id.iv_arrow_left);
        View right = viewer.findViewById(R.id.iv_arrow_right);
        TextView original = viewer.findViewById(R.id.download_original_image);
        waitFor(() -> page(pager, 1) != null && page(pager, 1).getDrawable() != null);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, original.getVisibility());

        press(viewer, KeyEvent.KEYCODE_DPAD_LEFT);
        waitFor(() -> pager.getCurrentItem() == 0 && left.getVisibility() == View.GONE);
        press(viewer, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(app.getString(R.string.no_more_image_before), ShadowToast.getTextOfLatestToast());

        press(viewer, KeyEvent.KEYCODE_DPAD_CENTER);
        View progress = viewer.findViewById(R.id.progressView1);
        waitFor(() -> original.getVisibility() == View.GONE && progress.getVisibility() == View.GONE);
        press(viewer, KeyEvent.KEYCODE_DPAD_RIGHT);
        waitFor(() -> original.getVisibility() == View.VISIBLE);
        press(viewer, KeyEvent.KEYCODE_DPAD_LEFT);
        waitFor(() -> pager.getCurrentItem() == 0);
        assertEquals(View.GONE, original.getVisibility());

        for (int i = 1; i <= 5; i++) {
            press(viewer, KeyEvent.KEYCODE_DPAD_RIGHT);
            int at = i;
            waitFor(() -> pager.getCurrentItem() == at);
        }
        assertEquals(View.GONE, right.getVisibility());
        assertEquals(View.VISIBLE, left.getVisibility());
        waitFor(() -> page(pager, 5).getDrawable() instanceof GifDrawable);
        assertTrue(((GifDrawable) page(pager, 5).getDrawable()).isRunning());
        press(viewer, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(app.getString(R.string.no_more_image_after), ShadowToast.getTextOfLatestToast());
        waitFor(() -> loaded(pager));
        controller.pause().stop().destroy();
    }

    /** The songs of the NAS music folder; the device's media framework knows their URLs. */
    private ArrayList<OSFile> songs() {
        ArrayList<OSFile> songs = list("/Music/", OSFile::isAudio);
        for (OSFile song : songs) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.genOpenUrl(user)),
                    new ShadowMediaPlayer.MediaInfo(180000, 0));
        }
        return songs;
    }

    private static AudioPlayerActivity openPlayer(MainActivity main, ArrayList<OSFile> songs, int index) {
        FileUtils.openOneOSMusic(main, index, songs);
        return TestHost.startNext(AudioPlayerActivity.class);
    }

    /** The centre key on a button. */
    private static void center(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the player plays this song (title and URL) and has played past "at". */
    private void waitPlaying(AudioPlayerActivity player, OSFile song, String at) {
        MediaPlayer mp = players.get(0);
        TextView title = player.findViewById(R.id.music_title_tv);
        TextView current = player.findViewById(R.id.music_current_tv);
        waitFor(() -> mp.isPlaying() && title.getText().toString().equals(song.getName())
                && current.getText().toString().compareTo(at) >= 0
                && DataSource.toDataSource(song.genOpenUrl(user)).equals(shadowOf(mp).getDataSource()));
    }

    @Test
    public void musicPlayerPlaysTheChosenSongAndFollowsItsButtons() throws Exception {
        // a TV in a zone half an hour off UTC
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        MainActivity main = main();
        ArrayList<OSFile> songs = songs();
        AudioPlayerActivity player = openPlayer(main, songs, 1);
        MediaPlayer mp = players.get(0);
        waitPlaying(player, songs.get(1), "00:01");
        assertEquals("03:00", ((TextView) player.findViewById(R.id.music_total_tv)).getText().toString());

        center(player, R.id.music_pause_image);
        waitFor(() -> !mp.isPlaying());
        int pausedAt = mp.getCurrentPosition();
        center(player, R.id.music_pause_image);
        waitFor(mp::isPlaying);
        assertTrue(mp.getCurrentPosition() >= pausedAt);

        SeekBar seekBar = player.findViewById(R.id.music_seek_bar);
        seekBar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        int seekTo = seekBar.getProgress() * 1800;
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(seekTo >= 9000 && mp.getCurrentPosition() >= seekTo && mp.getCurrentPosition() < seekTo + 1000);

        center(player, R.id.music_next_image);
        waitPlaying(player, songs.get(2), "00:00");
        center(player, R.id.music_prev_image);
        waitPlaying(player, songs.get(1), "00:00");

        center(player, R.id.music_playing_list);
        ListView list = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.widget_music_list);
        list.performItemClick(null, 0, 0);
        waitPlaying(player, songs.get(0), "00:02");
        center(player, R.id.music_pause_image);
        waitFor(() -> !mp.isPlaying());

        // the player left behind hears no more of the app's events
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        system.callActivityOnPause(player);
        system.callActivityOnStop(player);
        system.callActivityOnDestroy(player);
        assertFalse(EventBus.getDefault().isRegistered(player));
        // another song chosen from the list starts from its beginning: it has played no longer
        // than the time since it was chosen (the disc's animation runs the clock on)
        long chosen = SystemClock.uptimeMillis();
        openPlayer(main, songs, 2);
        waitFor(mp::isPlaying);
        assertEquals(DataSource.toDataSource(songs.get(2).genOpenUrl(user)), shadowOf(mp).getDataSource());
        assertTrue(mp.getCurrentPosition() <= SystemClock.uptimeMillis() - chosen);
    }

    @Test
    public void playModeCyclesAndNextPreviousStopAtTheListsEnds() throws Exception {
        MainActivity main = main();
        ArrayList<OSFile> songs = songs();
        AudioPlayerActivity player = openPlayer(main, songs, 2);
        waitPlaying(player, songs.get(2), "00:00");
        center(player, R.id.music_next_image);
        waitPlaying(player, songs.get(0), "00:01");
        center(player, R.id.music_prev_image);
        waitFor(() -> players.get(0).getCurrentPosition() < 1000);
        waitPlaying(player, songs.get(0), "00:00");

        ImageView mode = player.findViewById(R.id.music_play_btn_loop_img);
        int[] icons = {R.drawable.selector_btn_play_cycle, R.drawable.selector_btn_play_single,
                R.drawable.selector_btn_play_random};
        for (int i = 1; i <= 3; i++) {
            center(player, R.id.music_play_btn_loop_img);
            assertEquals(i % 3, (int) SharedPreferencesHelper.get("sp_play_mode", -1));
            assertEquals(icons[i % 3], shadowOf(mode.getDrawable()).getCreatedFromResId());
            if (i == 1) {
                assertTrue(players.get(0).isLooping());
                center(player, R.id.music_next_image);
                waitPlaying(player, songs.get(0), "00:00");
            }
        }
    }

    @Test
    public void fileThatNoAppOnTheTvViewsShowsTheNoAppToast() throws Exception {
        MainActivity main = main();
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
        shadowOf(app).checkActivities(true);
        FileUtils.openOSFile(main, user, list("/Documents/", file -> file.getName().endsWith(".txt")).get(0));
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.no_app_to_open_file), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void imageViewerOpensOnTheHeldListAndPagesWithKeys() throws Exception {
        user = TestHost.signIn();
        ArrayList<OSFile> pictures = list("/Pictures/", OSFile::isImage);
        AppApplication.get().setImageList(pictures, 4);
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class).setup().get();
        TextView at = viewer.findViewById(R.id.tv_position);
        waitFor(() -> at.getText().toString().equals("5 / 6"));
        press(viewer, KeyEvent.KEYCODE_DPAD_RIGHT);
        waitFor(() -> at.getText().toString().equals("6 / 6"));
        assertEquals(View.GONE, viewer.findViewById(R.id.iv_arrow_right).getVisibility());
        press(viewer, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(app.getString(R.string.no_more_image_after), ShadowToast.getTextOfLatestToast());
        press(viewer, KeyEvent.KEYCODE_DPAD_LEFT);
        waitFor(() -> at.getText().toString().equals("5 / 6") && loaded(viewer.findViewById(R.id.switch_viewer)));
    }

    @Test
    public void cacheKeepsAFileUnderItsPathWhereverTheNasIsReachedApartFromItsThumbnail() throws Exception {
        user = TestHost.signIn();
        OSFile picture = list("/Pictures/", OSFile::isImage).get(0);
        String url = picture.download(user);
        String elsewhere = url.replace(user.getAddress(), "192.168.1.20").replace(user.getSession(), "other");
        assertEquals(new EliCacheGlideUrl(url).getCacheKey(), new EliCacheGlideUrl(elsewhere).getCacheKey());
        assertNotEquals(new EliCacheGlideUrl(url).getCacheKey(),
                new EliCacheGlideUrl(picture.thumbnail(user)).getCacheKey());
    }
}
