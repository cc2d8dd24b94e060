/*
 * Runs the app as on a TV under Robolectric, driven by a text file of steps, and prints what
 * happens. The test starts the launcher activity resolved from the manifest, then reads the steps
 * file: step() acts on the top activity or its shown dialog, and idle() moves the looper clock in
 * 20 ms slices, calling follow() after each. follow() opens the app's own started activities on a
 * stack of controllers, destroys finished ones, resumes the one uncovered, and prints starts,
 * finishes and Toasts. All output goes through out(), so one prefix marks it in the test log.
 */
package start;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app as a device would, under Robolectric (the host's part only, no app logic).
 * Starts the stand-in servers, launches the manifest's LAUNCHER activity, follows every activity the
 * app starts (printing each with its extras, and each Toast) and runs the steps file named by
 * -Dsteps=FILE, one step a line: type ID TEXT | click ID | click "TEXT" (focus, then click) | key KEYCODE_NAME |
 * wait MS | back | dump (* marks the focused view) | shot FILE.png. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * Controllers of the open activities, the newest at the head; push and peek both work on the
     * head, so top() is the last one opened that is still open.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private Application app;
    /**
     * The Toast count already reported, so each follow() prints only the newest Toast once when
     * the count rises.
     */
    private int toasts;

    @Test
    public void run() throws Exception {
        standin.StandIn.start();
        // frames follow the clock that the steps advance, so an endless animation can't hold the looper
        ShadowChoreographer.setPaused(true);
        // Leaving touch mode lets views take focus from the keyboard, as on a remote-driven
        // device; the click and key steps depend on it.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false); // a TV: D-pad focus
        app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        // NEW_TASK matches how a launcher starts an app from outside any activity.
        launch.setClassName(app, launcher.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        open(launch);
        idle(300);
        // The steps file must be named by the steps system property; each line is trimmed, and
        // blank lines and lines starting with # are skipped.
        for (String raw : Files.readAllLines(Paths.get(System.getProperty("steps")))) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            // Once the last activity has finished, the remaining steps are printed as not run
            // instead of failing on an empty stack.
            if (stack.isEmpty()) { out("APP CLOSED; step not run: " + line); continue; }
            out("> " + line);
            step(line);
            idle(50);
        }
    }

    private void step(String line) throws Exception {
        // At most three parts, so the TEXT of a type step keeps its inner spaces.
        String[] w = line.split("\\s+", 3);
        switch (w[0]) {
            case "type": {
                View v = byId(w[1]);
                // A type step with no text clears the field.
                if (v instanceof EditText) ((EditText) v).setText(w.length > 2 ? w[2] : "");
                else out("no EditText " + w[1]);
                break;
            }
            case "click": {
                // Everything after the six characters of the word click and its space; for a
                // quoted argument all quote marks are then removed, so click "Filmes" looks up the
                // text Filmes.
                String arg = line.substring(6).trim();
                View v = arg.startsWith("\"") ? byText(arg.replace("\"", "")) : byId(arg);
                if (v == null) { out("not found: " + arg); break; }
                while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
                v.requestFocus(); // as a remote does: the focus moves to the view, then OK clicks it
                v.performClick();
                break;
            }
            case "key": {
                // The name is a key constant's name, such as KEYCODE_DPAD_DOWN.
                int code = KeyEvent.keyCodeFromString(w[1]);
                Dialog d = dialog();
                if (d == null) {
                    View decor = top().getWindow().getDecorView();
                    // Without a dialog the activity's window needs a focused view; one is given
                    // when none is set, then copied into the shadow for the activity's key
                    // handling.
                    if (decor.findFocus() == null) decor.requestFocus(); // as a window does that gets the focus with none set
                    // Robolectric's getCurrentFocus answers only what was set on the shadow
                    shadowOf(top()).setCurrentFocus(decor.findFocus());
                }
                // Each key sends a down and then an up event, as a remote does.
                for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                    KeyEvent e = new KeyEvent(action, code);
                    boolean handled = d != null ? d.dispatchKeyEvent(e) : top().dispatchKeyEvent(e);
                    // Only an unhandled down moves focus; the first root is the dialog's window
                    // when one is shown, otherwise the activity's.
                    if (!handled && action == KeyEvent.ACTION_DOWN) moveFocus(roots().get(0), code);
                }
                break;
            }
            case "wait": idle(Long.parseLong(w[1])); break;
            case "back": {
                Dialog d = dialog();
                if (d != null) d.onBackPressed(); else top().onBackPressed();
                break;
            }
            case "dump": dump(); break;
            case "shot": shot(w[1]); break;
            default: out("unknown step: " + line);
        }
    }

    /**
     * What the window does on a device with an arrow key that no view and no activity took (the host's
     * input stage, which these steps bypass): the focus moves to the next focusable view that way.
     */
    private static void moveFocus(View root, int code) {
        // Only the four arrow keys map to a direction; any other key gives 0 and leaves focus
        // where it is.
        int direction = code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT
                : code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN : 0;
        View focused = root.findFocus();
        View next = direction == 0 || focused == null ? null : focused.focusSearch(direction);
        // Skipped when the search finds nothing or returns the focused view itself.
        if (next != null && next != focused) next.requestFocus(direction);
    }

    /** Runs the main looper for ms milliseconds of real time while background work finishes. */
    private void idle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // A do-while, so even wait 0 runs one 20 ms slice and one follow().
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            follow();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Starts the activities the app asked for, closes the finished ones, prints new Toasts. */
    private void follow() {
        Intent next;
        // Drains every start the app asked for since the last call, in order.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            out("START " + describe(next));
            // Only activities of this package are opened; other starts are printed and nothing
            // more.
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                // The covered activity is paused and stopped before the new one is set up, as it
                // would be on a device.
                if (!stack.isEmpty()) stack.peek().pause().stop();
                open(next);
            }
        }
        boolean closed = false;
        // Iterates over a copy, since finished controllers are removed from the stack inside the
        // loop.
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            if (c.get().isFinishing()) {
                out("FINISH " + c.get().getClass().getSimpleName());
                c.pause().stop().destroy();
                stack.remove(c);
                closed = true;
            }
        }
        // The activity now on top is restarted and resumed only when it lacks window focus, so one
        // that was never stopped is not brought up twice.
        if (closed && !stack.isEmpty() && !stack.peek().get().hasWindowFocus()) stack.peek().restart().resume();
        if (closed && stack.isEmpty()) out("APP CLOSED");
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            out("TOAST " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void open(Intent intent) {
        try {
            // A class that cannot be loaded is printed and not opened.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            stack.push(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            out("no activity class " + intent.getComponent());
        }
    }

    private static String describe(Intent i) {
        // Names the intent by its short class name or, with no component, by its action, then
        // appends the data and each extra as key=value.
        StringBuilder s = new StringBuilder(i.getComponent() != null ? i.getComponent().getShortClassName() : String.valueOf(i.getAction()));
        if (i.getData() != null) s.append(" data=").append(i.getData());
        Bundle b = i.getExtras();
        if (b != null) for (String k : b.keySet()) s.append(' ').append(k).append('=').append(b.get(k));
        return s.toString();
    }

    private Activity top() { return stack.peek().get(); }

    /** The top activity's shown dialog (the dialogs of activities below it stay up, hidden). */
    private Dialog dialog() {
        // Searched from the last shown dialog backwards, so the newest matching one is returned.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context c = shown.get(i).getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
            if (shown.get(i).isShowing() && c == top()) return shown.get(i);
        }
        return null;
    }

    private List<View> roots() {
        List<View> r = new ArrayList<>();
        Dialog d = dialog();
        // The dialog's window comes first, so lookups by id or text prefer the dialog over the
        // activity behind it.
        if (d != null) r.add(d.getWindow().getDecorView());
        r.add(top().getWindow().getDecorView());
        return r;
    }

    private View byId(String name) {
        // getIdentifier returns 0 for an unknown name, which is then treated as not found in every
        // root.
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        for (View root : roots()) {
            View v = id == 0 ? null : shown(root, id);
            if (v != null) return v;
        }
        return null;
    }

    /** The first shown view with this id (a list repeats ids in each row, hidden ones included). */
    private static View shown(View v, int id) {
        // A hidden view is skipped with all its children, so a hidden row sharing an id is never
        // chosen.
        if (!v.isShown()) return null;
        if (v.getId() == id) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = shown(g.getChildAt(i), id);
                if (f != null) return f;
            }
        }
        return null;
    }

    private View byText(String text) {
        for (View root : roots()) {
            View v = find(root, text);
            if (v != null) return v;
        }
        return null;
    }

    private static View find(View v, String text) {
        if (!v.isShown()) return null;
        // contentEquals compares the whole text, so a partial match does not count.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    private void dump() {
        out("ACTIVITY " + top().getClass().getSimpleName());
        Dialog d = dialog();
        if (d != null) { out("DIALOG"); dump(d.getWindow().getDecorView(), 1); out("WINDOW"); }
        dump(top().getWindow().getDecorView(), 1);
    }

    private void dump(View v, int depth) {
        if (!v.isShown()) return;
        // A name is looked up only for positive ids with a nonzero top byte, as resource ids have;
        // ids with a zero top byte, such as generated view ids, print as -.
        String id = v.getId() > 0 && (v.getId() >>> 24) != 0 ? safeName(v.getId()) : null;
        String text = v instanceof TextView ? ((TextView) v).getText().toString().replace('\n', ' ') : null;
        // A view is printed when it has a named id, non-empty text or focus; its children are
        // still visited either way, each level indented two more spaces.
        if (id != null || (text != null && !text.isEmpty()) || v.isFocused())
            out("  ".repeat(depth) + (v.isFocused() ? "*" : "") + (id != null ? id : "-") + " " + v.getClass().getSimpleName() + (text != null ? " \"" + text + "\"" : ""));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1);
        }
    }

    private String safeName(int id) {
        // A failed lookup gives null, and the view is then printed as -.
        try { return app.getResources().getResourceEntryName(id); } catch (RuntimeException e) { return null; }
    }

    private void shot(String file) throws Exception {
        View decor = top().getWindow().getDecorView();
        // Sized to the activity's decor, which the dialog is drawn over.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog d = dialog();
        if (d != null) {
            View dv = d.getWindow().getDecorView();
            // The dialog is centred on the activity: a 600×300 dialog over a 960×540 window is
            // drawn at an offset of (180, 120).
            canvas.translate((decor.getWidth() - dv.getWidth()) / 2f, (decor.getHeight() - dv.getHeight()) / 2f);
            dv.draw(canvas);
        }
        // Written as PNG to the path given in the step.
        try (FileOutputStream o = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, o); }
        out("SHOT " + file);
    }

    /**
     * Every line is prefixed with [start], so the run's output can be picked out of the test log.
     */
    private static void out(String s) { System.out.println("[start] " + s); }
}
