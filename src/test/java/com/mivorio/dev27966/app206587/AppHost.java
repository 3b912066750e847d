/*
 * Test host that stands in for the system around the app under Robolectric. The constructor
 * registers every .ogg asset with the MediaPlayer shadow and binds AudioService. service keeps one
 * instance per class, and run feeds each started intent to that instance while idling the main
 * looper and each IntentService's own looper. open starts a screen from the launcher the way a
 * user would. The static helpers read visible texts, lay out list rows, pick context-menu entries
 * and serve HTTP bodies; trackInfo and rotateWhileReadingTrackInfo combine them for the track-info
 * dialog. Make a host before opening screens, so its binding and media info are in place.
 */
package com.mivorio.dev27966.app206587;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The app's host under Robolectric: runs the services that the app starts and binds, as the system
 * would, and gives the MediaPlayer shadow the app's asset tracks (one second each).
 */
final class AppHost {
    /**
     * The Robolectric application that every service and binding here belongs to.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so each service class has one instance for the host's lifetime, shared
     * by the started intents and the binding.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * Grows by one per delivered intent, so each onStartCommand gets a distinct start id.
     */
    private int startId;

    AppHost() throws Exception {
        // Keys a data source by asset offset alone, so the key registered here matches the one
        // built when the app opens the same asset with a different descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The tracks are the .ogg files in the playlists' asset folders.
        List<String> tracks = new ArrayList<>();
        // Top-level names with an empty listing are kept as they are, for example "intro.ogg"; a
        // folder adds "name/file" for each entry, for example "rock/a.ogg".
        for (String name : app.getAssets().list("")) {
            String[] files = app.getAssets().list(name);
            // When there are no children, the one-null array makes the loop add the bare name
            // exactly once.
            for (String file : files != null && files.length > 0 ? files : new String[] {null}) {
                tracks.add(file != null ? name + "/" + file : name);
            }
        }
        for (String track : tracks) {
            if (track.endsWith(".ogg")) {
                AssetFileDescriptor fd = app.getAssets().openFd(track);
                // Each track gets a duration of 1000 ms and no preparation delay.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                        fd.getLength()), new ShadowMediaPlayer.MediaInfo(1000, 0));
                // The key was already taken from the descriptor, so closing the descriptor keeps
                // the media info registered.
                fd.close();
            }
        }
        // bindService on AudioService then returns the binder of the same instance that run
        // delivers started intents to.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(null));
    }

    /** The running instance of a service, created on first use. */
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type.getName());
        if (service == null) {
            // create() runs onCreate before the service is stored.
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return type.cast(service);
    }

    /** Hands each started intent to its service and lets the work it posts run, until all is done. */
    void run() throws Exception {
        // Idling first lets posted main-thread work make its startService calls before the queue
        // is read.
        idle();
        // After each intent the main looper is idled again, so broadcasts the intent caused are
        // delivered and any service they start is picked up on the next turn.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                // An IntentService hands the intent to a worker looper; idling that looper, read
                // from its private field, runs onHandleIntent before the loop moves on.
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(service)).idle();
            }
        }
    }

    /**
     * Serves the bodies at their paths on 127.0.0.1:18080, where the playlists' remote tracks
     * point; the port is retried for a while, since other test runs may hold it.
     */
    static HttpServer serve(String contentType, String... pathsAndBodies) throws Exception {
        HttpServer server = null;
        // Retries up to 300 times, 100 ms apart, about 30 seconds in all, before the BindException
        // is thrown.
        for (int i = 0; server == null; i++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
            } catch (BindException e) {
                if (i == 300) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        // Arguments alternate path and body, for example ("/a.pls", "text").
        for (int i = 0; i < pathsAndBodies.length; i += 2) {
            byte[] body = pathsAndBodies[i + 1].getBytes(StandardCharsets.UTF_8);
            server.createContext(pathsAndBodies[i], exchange -> {
                // Every path answers 200 with the shared content type and an exact length taken
                // from the UTF-8 bytes.
                exchange.getResponseHeaders().set("Content-Type", contentType);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        // The server runs until the caller stops it, and the port stays bound until then.
        server.start();
        return server;
    }

    static void idle() {
        // Runs every task queued on the main looper, including tasks that those tasks post to run
        // now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the launcher, taps the entry of a screen and opens the screen it starts, with its services run. */
    <T extends Activity> ActivityController<T> open(Class<T> screen) throws Exception {
        // The launcher's entries array holds activity class names; clicking the row whose name
        // matches the screen class makes the launcher start that screen.
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = launcher.findViewById(R.id.list);
        String[] names = launcher.getResources().getStringArray(R.array.activity_000_entries);
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(screen.getName())) {
                list.performItemClick(null, i, i);
            }
        }
        // Robolectric records the start without creating the activity, so the recorded intent is
        // replayed into a new controller.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        // run delivers the services that the screen started during setup.
        run();
        return controller;
    }

    /** The texts of the visible text views under a view, in order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // An invisible view hides its whole subtree, and visible text views with empty text are
        // skipped; texts come in depth-first order of the hierarchy.
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }

    /** A screen's playlist rows, laid out. */
    static RecyclerView list(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // An exact 480 by 800 pass creates holders for the rows that fit, which
        // findViewHolderForAdapterPosition needs.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    static View row(Activity screen, int position) {
        // Only rows within the 800-pixel height have a holder; for any other position the lookup
        // gives null and this throws.
        return list(screen).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a row of a screen's list and picks the context-menu entry with that title. */
    static void contextMenu(Activity screen, int position, int title) {
        // The row's context-menu listener fills this builder, as a long press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Titles are compared with the text of the string resource, and only the first match
            // is selected.
            if (item.getTitle().toString().equals(screen.getString(title))) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no entry " + screen.getString(title));
    }

    /**
     * Asks for the track info of the first row and rotates the screen while its tags are read: a
     * new screen is made from the saved state, and the platform shows the progress dialog again
     * (Robolectric leaves that to the test) before the manager has handed back the playlist.
     */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T rotateWhileReadingTrackInfo(ActivityController<T> controller) {
        T screen = controller.get();
        contextMenu(screen, 0, R.string.audio_context_menu_track_info);
        android.os.Bundle state = new android.os.Bundle();
        // State is saved before the old screen is torn down, so the bundle holds what the new
        // screen restores.
        controller.saveInstanceState(state).pause().stop().destroy();
        screen = Robolectric.buildActivity((Class<T>) screen.getClass(), screen.getIntent()).setup(state).get();
        screen.showDialog(3);
        return screen;
    }

    /**
     * Asks for the track info of a row, waits for it (read in the background) to be shown, closes
     * its dialog and gives the texts it showed.
     */
    String trackInfo(Activity screen, int position, BooleanSupplier showing) throws Exception {
        contextMenu(screen, position, R.string.audio_context_menu_track_info);
        // Polls at most 500 times, 10 ms apart, with a run each time so that results posted by
        // background work reach the screen; the dialog is read even if the condition never came
        // true.
        for (int i = 0; i < 500 && !showing.getAsBoolean(); i++) {
            Thread.sleep(10);
            run();
        }
        // The last showing dialog is taken; get throws when no dialog is showing.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing)
                .reduce((first, second) -> second).get();
        String texts = String.join("\n", texts(dialog.getWindow().getDecorView()));
        // The positive button dismisses the dialog before the next request.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Android prepares a managed dialog at each show, Robolectric only when it makes it.
        screen.removeDialog(2);
        return texts;
    }
}
