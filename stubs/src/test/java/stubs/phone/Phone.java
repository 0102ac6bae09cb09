/*
 * Stand-in: the phone. Robolectric is the host: this boots the app as a phone does (the Application and the
 * launcher activity from the manifest, Bluetooth on, permissions granted, the stand-in board in radio range), then
 * runs user actions, one a line, from the file named by -Dactions (or standard input), and after each prints the
 * visible screen as text. The actions are described in README.md, section "Start".
 */
package stubs.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.board.Board;
import stubs.board.ShadowBondingDevice;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp", shadows = ShadowBondingDevice.class)
public class Phone {
    private static final PrintStream out = System.out;

    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    private Application mApp;
    private int mToasts;
    private Intent mChooser;            // a pending file chooser
    private Activity mChooserFrom;
    private PermissionsRequest mAsked;  // the last permission request answered
    private final Map<Activity, Integer> mForResult = new HashMap<>();   // activities started for a result

    @Test
    public void run() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        String file = System.getProperty("actions", "");
        InputStream in = new FileInputStream(file.isEmpty() || file.equals("-") ? stdin() : new File(file));
        boot();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.println();
            out.println("> " + line);
            String action = line;
            step(() -> act(action));
        }
        out.println();
        out.println("(end of actions)");
        out.flush();
    }

    /** The standard input of mvn (surefire talks to this JVM over its own): that of the ancestor running Maven. */
    private static File stdin() throws IOException {
        for (Optional<ProcessHandle> p = ProcessHandle.current().parent(); p.isPresent(); p = p.get().parent()) {
            Path cmd = Paths.get("/proc/" + p.get().pid() + "/cmdline");
            if (Files.exists(cmd)
                    && new String(Files.readAllBytes(cmd), StandardCharsets.UTF_8).contains("classworlds")) {
                return new File("/proc/" + p.get().pid() + "/fd/0");
            }
        }
        throw new IllegalStateException("no standard input of mvn found: give the actions with -Dactions=<file>");
    }

    interface Step {
        void run() throws Exception;
    }

    /** Runs one action, lets the phone settle and follows the activities, then prints the screen. */
    private void step(Step s) {
        try {
            s.run();
            settle(300);
            follow();
        } catch (Throwable e) {
            crash(e);
        }
        try {
            print();
        } catch (Throwable e) {
            crash(e);
        }
        out.flush();
    }

    /** Prints what went wrong: the phone's own refusals as one line, the app's faults with their stack. */
    private static void crash(Throwable e) {
        StackTraceElement[] st = e.getStackTrace();
        if (st.length > 0 && st[0].getClassName().startsWith(Phone.class.getName())) {
            out.println("! " + e.getMessage());
            return;
        }
        out.println("! " + e);
        for (int i = 0; i < st.length && i < 20 && !st[i].getClassName().startsWith(Phone.class.getName()); i++) {
            out.println("!     at " + st[i]);
        }
        for (Throwable c = e.getCause(); c != null && c != c.getCause(); c = c.getCause()) {
            out.println("! caused by " + c + (c.getStackTrace().length > 0 ? " at " + c.getStackTrace()[0] : ""));
        }
    }

    // ---- boot ----

    private void boot() throws Exception {
        out.println("application " + mApp.getClass().getName());
        // Bluetooth is switched on in the shadow adapter at once, whatever the user would have
        // left it at, so an app never meets an adapter that is off; on a phone, an app that asks
        // to enable it gets a system prompt.
        shadowOf(((BluetoothManager) mApp.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        PackageInfo info = mApp.getPackageManager()
                .getPackageInfo(mApp.getPackageName(), PackageManager.GET_PERMISSIONS);
        if (info.requestedPermissions != null) {
            // Every permission the manifest requests is granted before the first activity starts,
            // with no prompt. On a phone, runtime (dangerous) permissions stay denied until the
            // user allows them in the system dialog.
            shadowOf(mApp).grantPermissions(info.requestedPermissions);
        }
        Board.get().powerOn();
        out.println("board " + Board.get().getName() + " " + Board.get().getAddress() + " in range");
        step(this::launch);
    }

    /** Starts the launcher activity as the home screen does, after closing what is open. */
    private void launch() throws ClassNotFoundException {
        while (!mStack.isEmpty()) {
            close(mStack.get(mStack.size() - 1));
        }
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(mApp.getPackageName());
        List<ResolveInfo> found = mApp.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("the manifest has no MAIN/LAUNCHER activity");
        }
        ActivityInfo a = found.get(0).activityInfo;
        open(main.setClassName(a.packageName, a.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Changes a value of the stand-in board: {@code board <key> <value...>} calls a method of the board or, when
     * the board has none, of each of its services that has one (key {@code Service.key} picks services):
     * {@code set<Key>}, {@code <key>} or {@code <key><Value>} (so {@code power on} is powerOn()), the values
     * converted to the parameters (numbers decimal or 0x hex, byte[] as hex). {@code board} alone lists them.
     */
    private static void board(List<String> w) throws Exception {
        Board board = Board.get();
        List<Object> targets = new ArrayList<>(Collections.singletonList(board));
        targets.addAll(board.getServices());
        if (w.isEmpty()) {
            for (Object t : targets) {
                for (Method m : t.getClass().getDeclaredMethods()) {
                    if (Modifier.isPublic(m.getModifiers()) && !m.getName().matches("(get|is|on|add).*")) {
                        out.println("  " + (t == board ? "" : t.getClass().getSimpleName() + ".") + m.getName()
                                + " " + Arrays.toString(m.getParameterTypes()));
                    }
                }
            }
            return;
        }
        String key = w.get(0);
        List<String> values = w.subList(1, w.size());
        int dot = key.lastIndexOf('.');
        if (dot >= 0) {
            String svc = key.substring(0, dot).toLowerCase();
            targets.removeIf(t -> !t.getClass().getSimpleName().toLowerCase().startsWith(svc));
            key = key.substring(dot + 1);
        }
        String cap = Character.toUpperCase(key.charAt(0)) + key.substring(1);
        List<String> rest = values.isEmpty() ? values : values.subList(1, values.size());
        String[] names = {"set" + cap, key, values.isEmpty() || values.get(0).isEmpty() ? ""
                : key + Character.toUpperCase(values.get(0).charAt(0)) + values.get(0).substring(1)};
        boolean done = false;
        boolean found = false;     // every service with that setting takes it
        for (Object t : targets) {
            if (done) {
                return;     // the board's own setting, not its services'
            }
            methods:
            for (int n = 0; n < names.length; n++) {
                List<String> args = n < 2 ? values : rest;
                for (Method m : t.getClass().getMethods()) {
                    Class<?>[] types = m.getParameterTypes();
                    boolean joined = types.length == 1 && types[0] == String.class && args.size() > 1;
                    if (!m.getName().equals(names[n]) || (types.length != args.size() && !joined)) {
                        continue;
                    }
                    Object[] a = joined ? new Object[]{String.join(" ", args)} : new Object[types.length];
                    for (int i = 0; !joined && i < a.length; i++) {
                        a[i] = value(types[i], args.get(i));
                    }
                    Object r = m.invoke(t, a);
                    out.println("board " + t.getClass().getSimpleName() + "." + m.getName()
                            + Arrays.deepToString(a) + (r == null || r == t ? "" : " = " + r));
                    done = t == board;
                    found = true;
                    break methods;
                }
            }
        }
        if (found) {
            return;
        }
        throw new IllegalArgumentException("the board has no setting " + w.get(0) + " taking " + values.size()
                + " values (board alone lists them)");
    }

    private static Object value(Class<?> type, String s) {
        boolean hex = s.startsWith("0x") || s.startsWith("0X");
        if (type == int.class || type == Integer.class) {
            return hex ? (int) Long.parseLong(s.substring(2), 16) : Integer.parseInt(s);
        } else if (type == long.class || type == Long.class) {
            return hex ? Long.parseUnsignedLong(s.substring(2), 16) : Long.parseLong(s);
        } else if (type == short.class) {
            return (short) (hex ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s));
        } else if (type == byte.class) {
            return (byte) (hex ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s));
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.parseBoolean(s) || s.equals("on") || s.equals("1");
        } else if (type == float.class || type == Float.class) {
            return Float.parseFloat(s);
        } else if (type == double.class || type == Double.class) {
            return Double.parseDouble(s);
        } else if (type == byte[].class) {
            String h = hex ? s.substring(2) : s;
            byte[] b = new byte[h.length() / 2];
            for (int i = 0; i < b.length; i++) {
                b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
            }
            return b;
        } else if (type.isEnum()) {
            for (Object c : type.getEnumConstants()) {
                if (((Enum<?>) c).name().equalsIgnoreCase(s)) {
                    return c;
                }
            }
            throw new IllegalArgumentException(s + " is none of " + Arrays.toString(type.getEnumConstants()));
        }
        return s;
    }

    // ---- activities ----

    private Activity top() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) throws ClassNotFoundException {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!mStack.isEmpty()) {
                close(mStack.get(mStack.size() - 1));
            }
        }
        // Only FLAG_ACTIVITY_CLEAR_TASK and FLAG_ACTIVITY_CLEAR_TOP are acted on. Other intent
        // flags and the manifest's launch modes (singleTop, singleTask and the like) are not, so
        // every other start pushes a new instance where Android could reuse one.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = mStack.size() - 1; i >= 0 && mStack.stream().anyMatch(c -> c.get().getClass() == cls); i--) {
                if (mStack.get(i).get().getClass() == cls) {
                    mStack.get(i).newIntent(intent);
                    break;
                }
                close(mStack.get(i));
            }
            if (top() != null && top().getClass() == cls) {
                mStack.get(mStack.size() - 1).resume();
                return;
            }
        }
        ActivityController<? extends Activity> prev = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
        if (prev != null) {
            prev.pause();
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
        shadowOf(c.get()).setIsTaskRoot(prev == null);
        mStack.add(c);
        c.setup();
        if (prev != null) {
            // The state goes into a fresh Bundle that is not kept. So no activity here is ever
            // killed and recreated from saved state, which Android may do to a stopped activity.
            prev.saveInstanceState(new android.os.Bundle()).stop();
        }
    }

    /** Destroys an activity; only the top one is still resumed (those below were stopped when it started). */
    private void close(ActivityController<? extends Activity> c) {
        if (c.get() == top()) {
            c.pause().stop();
        }
        mStack.remove(c);
        c.destroy();
        out.println("finished " + c.get().getClass().getSimpleName());
    }

    /** Follows started and finished activities until nothing more changes. */
    private void follow() throws Exception {
        for (int round = 0; round < 20; round++) {
            boolean changed = false;
            IntentForResult next;
            while ((next = shadowOf(mApp).getNextStartedActivityForResult()) != null) {
                started(next.intent, next.requestCode);
                changed = true;
            }
            PermissionsRequest asked = top() == null ? null : shadowOf(top()).getLastRequestedPermission();
            if (asked != null && asked != mAsked) {
                // the permission dialog: the user allows what the manifest asks for
                mAsked = asked;
                int[] results = new int[asked.requestedPermissions.length];
                for (int i = 0; i < results.length; i++) {
                    // Each answer is the current grant state rather than a user's choice. A
                    // permission the manifest did not request comes back denied, and the user can
                    // never refuse one it did; Android instead shows a dialog and answers with
                    // what the user picks.
                    results[i] = mApp.checkSelfPermission(asked.requestedPermissions[i]);
                }
                out.println("permissions " + Arrays.toString(asked.requestedPermissions) + " answered "
                        + Arrays.toString(results));
                top().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
                changed = true;
            }
            for (int i = mStack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> c = mStack.get(i);
                if (c.get().isFinishing() || c.get().isDestroyed()) {
                    boolean wasTop = i == mStack.size() - 1;
                    Activity done = c.get();
                    if (!done.isDestroyed()) {
                        close(c);
                    } else {
                        mStack.remove(c);
                        out.println("finished " + done.getClass().getSimpleName());
                    }
                    if (wasTop && top() != null) {
                        ActivityController<? extends Activity> back = mStack.get(mStack.size() - 1);
                        back.restart();
                        if (mForResult.remove(done) != null) {
                            shadowOf(back.get()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(),
                                    shadowOf(done).getResultIntent());
                        }
                        back.resume();
                    }
                    changed = true;
                }
            }
            if (!changed) {
                return;
            }
            settle(300);
        }
    }

    private void started(Intent intent, int requestCode) throws Exception {
        Intent inner = Intent.ACTION_CHOOSER.equals(intent.getAction())
                ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
        if (inner == null) {
            inner = intent;
        }
        String own = mApp.getPackageName();
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            return;     // the permission dialog, answered in follow()
        }
        if (intent.getComponent() == null) {
            ResolveInfo r = mApp.getPackageManager().resolveActivity(intent, 0);
            if (r != null && r.activityInfo != null && own.equals(r.activityInfo.packageName)) {
                intent.setClassName(own, r.activityInfo.name);
            }
        }
        if (intent.getComponent() != null && own.equals(intent.getComponent().getPackageName())) {
            out.println("start " + intent.getComponent().getShortClassName());
            open(intent);
            if (requestCode >= 0) {
                mForResult.put(top(), requestCode);
            }
            return;
        }
        String a = inner.getAction();
        // An intent for another app is printed and not delivered, since only this app's activities
        // exist here; on a phone it would open that app or a chooser. File-chooser actions are
        // also held in mChooser until pick or back answers them.
        out.println("intent " + inner.toUri(0));
        if (inner.getExtras() != null) {
            for (String k : inner.getExtras().keySet()) {
                Object v = inner.getExtras().get(k);
                out.println("    " + k + " = "
                        + q(v instanceof Object[] ? Arrays.toString((Object[]) v) : String.valueOf(v)));
            }
        }
        if (Intent.ACTION_GET_CONTENT.equals(a) || Intent.ACTION_OPEN_DOCUMENT.equals(a)
                || Intent.ACTION_CREATE_DOCUMENT.equals(a) || Intent.ACTION_OPEN_DOCUMENT_TREE.equals(a)) {
            mChooser = intent;
            mChooserFrom = top();
            out.println("(a file chooser is open: answer with pick <path>, or back)");
        }
    }

    // ---- windows ----

    private Activity ownerOf(View root) {
        for (ActivityController<? extends Activity> c : mStack) {
            if (c.get().getWindow() != null && c.get().getWindow().peekDecorView() == root) {
                return c.get();
            }
        }
        Dialog d = dialogOf(root);
        if (d != null) {
            for (Context x = d.getContext(); x instanceof ContextWrapper; x = ((ContextWrapper) x).getBaseContext()) {
                if (x instanceof Activity) {
                    return (Activity) x;
                }
            }
        }
        return null;
    }

    private static Dialog dialogOf(View root) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow() != null && d.getWindow().peekDecorView() == root) {
                return d;
            }
        }
        return null;
    }

    /** The windows the user sees now, bottom first: the top activity's, its dialogs and popups. */
    private List<View> windows() {
        List<View> list = new ArrayList<>();
        for (View root : new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews())) {
            Activity owner = ownerOf(root);
            if (root.getVisibility() == View.VISIBLE && (owner == null || owner == top())) {
                list.add(root);
            }
        }
        return list;
    }

    // ---- screen ----

    private void print() {
        Activity top = top();
        out.println("== " + (top == null ? "(no activity: the app is closed)" : top.getClass().getName()));
        for (View root : windows()) {
            Dialog d = dialogOf(root);
            if (top != null && root == top.getWindow().peekDecorView()) {
                String menu = menuLine(root);
                if (!menu.isEmpty()) {
                    out.println("  menu:" + menu);
                }
            } else {
                out.println("  -- " + (d != null ? "dialog " + d.getClass().getSimpleName() : "popup"));
            }
            tree(root, 2);
        }
        List<Toast> toasts = shadowOf(mApp).getShownToasts();
        for (; mToasts < toasts.size(); mToasts++) {
            String text = ReflectionHelpers.getField(Shadow.extract(toasts.get(mToasts)), "text");
            out.println("  toast " + q(text));
        }
        if (mChooser != null) {
            out.println("  (file chooser open)");
        }
    }

    private void tree(View v, int depth) {
        if (v.getVisibility() != View.VISIBLE || !onScreen(v)) {
            return;
        }
        String d = describe(v);
        if (d != null) {
            out.println("  ".repeat(depth) + d);
            depth++;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                tree(g.getChildAt(i), depth);
            }
        }
    }

    private static boolean onScreen(View v) {
        return v.getParent() == null || v.getGlobalVisibleRect(new Rect());
    }

    private String idName(View v) {
        if (v.getId() == View.NO_ID || v.getId() == 0) {
            return null;
        }
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** One line for a view worth showing, null for plain containers. */
    private String describe(View v) {
        String id = idName(v);
        StringBuilder sb = new StringBuilder(v.getClass().getSimpleName());
        if (id != null) {
            sb.append(" #").append(id);
        }
        if (v instanceof Checkable) {
            sb.append(((Checkable) v).isChecked() ? " [x]" : " [ ]");
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            boolean edit = v instanceof EditText;
            if (!edit && t.getText().length() == 0 && id == null && !(v instanceof Checkable)) {
                return null;
            }
            sb.append(edit ? " = " : " ").append(q(t.getText()));
            if (edit && t.getHint() != null) {
                sb.append(" (hint ").append(q(t.getHint())).append(')');
            }
        } else if (v instanceof AdapterView) {
            sb.append(" (").append(((AdapterView<?>) v).getCount()).append(" items)");
        } else if (v instanceof RecyclerView) {
            RecyclerView.Adapter<?> a = ((RecyclerView) v).getAdapter();
            sb.append(" (").append(a == null ? 0 : a.getItemCount()).append(" items)");
        } else if (v instanceof ViewPager && ((ViewPager) v).getAdapter() != null) {
            ViewPager p = (ViewPager) v;
            sb.append(" (page ").append(p.getCurrentItem() + 1).append(" of ").append(p.getAdapter().getCount())
                    .append(')');
        } else if (v instanceof ProgressBar) {
            ProgressBar p = (ProgressBar) v;
            if (p.isIndeterminate()) {
                sb.append(" (busy)");
            } else {
                sb.append(" (").append(p.getProgress()).append(" of ").append(p.getMax()).append(')');
            }
        } else if (v instanceof SwipeRefreshLayout) {
            if (!((SwipeRefreshLayout) v).isRefreshing()) {
                return null;
            }
            sb.append(" (refreshing)");
        } else if (v instanceof ImageView
                || (!(v instanceof ViewGroup) && !v.getClass().getName().startsWith("android"))) {
            if (id == null && v.getContentDescription() == null) {
                return null;
            }
        } else if (id == null || !v.isClickable()) {
            return null;
        }
        if (v.getContentDescription() != null && !(v instanceof TextView)) {
            sb.append(' ').append(q(v.getContentDescription()));
        }
        if (!v.isEnabled()) {
            sb.append(" (disabled)");
        }
        return sb.toString();
    }

    /** A text in quotes, on one line. */
    private static String q(CharSequence text) {
        return "\"" + String.valueOf(text).replace("\n", "\\n") + "\"";
    }

    // ---- finding views and menus ----

    /**
     * The view the user means, by id name or shown text (then hint or description), topmost window first; with
     * scroll (or as {@code <view>#n}, the n-th in screen order) also one the user scrolls to, scrolled into sight.
     */
    private View find(String what, boolean scroll) {
        Matcher nth = Pattern.compile("(.+)#(\\d+)").matcher(what);
        int n = nth.matches() ? Integer.parseInt(nth.group(2)) : 0;
        what = n > 0 ? nth.group(1) : what;
        int id = mApp.getResources().getIdentifier(what, "id", mApp.getPackageName());
        List<View> roots = windows();
        Collections.reverse(roots);
        for (int pass = 0; pass < 3 && n == 0; pass++) {
            for (View root : roots) {
                View v = find(root, what, id, pass);
                if (v != null) {
                    return v;
                }
            }
        }
        for (int pass = 0; pass < 3 && (scroll || n > 0); pass++) {
            int[] left = {Math.max(n, 1)};
            for (View root : roots) {
                View v = reach(root, what, id, pass, left, false);
                if (v != null) {
                    v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
                    return v;
                }
            }
        }
        return null;
    }

    private View find(View v, String what, int id, int pass) {
        if (v.getVisibility() != View.VISIBLE || !onScreen(v)) {
            return null;
        }
        if (matches(v, what, id, pass)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View r = find(g.getChildAt(i), what, id, pass);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    /**
     * The left[0]-th match under v in screen order, as the user finds it by scrolling: the content of a scrolling
     * view counts though it lies outside the visible part, and a list is scrolled through its rows from the top.
     */
    private View reach(View v, String what, int id, int pass, int[] left, boolean inScroll) {
        if (v.getVisibility() != View.VISIBLE || (!inScroll && !onScreen(v))) {
            return null;
        }
        if (matches(v, what, id, pass) && --left[0] == 0) {
            return v;
        }
        if (!(v instanceof ViewGroup)) {
            return null;
        }
        ViewGroup g = (ViewGroup) v;
        if (!(v instanceof RecyclerView || v instanceof AbsListView)) {
            boolean scrolls = inScroll || v instanceof ScrollView || v instanceof NestedScrollView;
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = reach(g.getChildAt(i), what, id, pass, left, scrolls);
                if (r != null) {
                    return r;
                }
            }
            return null;
        }
        // a list: from the top, each row once in list order, scrolled on until its end
        while (v.getHeight() > 0 && v.canScrollVertically(-1)) {
            scrollBy(v, -v.getHeight());
        }
        for (int seen = -1; ; scrollBy(v, v.getHeight())) {
            int before = seen;
            List<View> rows = new ArrayList<>();
            for (int i = 0; i < g.getChildCount(); i++) {
                rows.add(g.getChildAt(i));
            }
            rows.sort(Comparator.comparingInt(c -> position(g, c)));
            for (View c : rows) {
                if (position(g, c) > seen) {
                    seen = position(g, c);
                    View r = reach(c, what, id, pass, left, true);
                    if (r != null) {
                        return r;
                    }
                }
            }
            if (seen == before || !v.canScrollVertically(1)) {
                return null;
            }
        }
    }

    private static int position(ViewGroup list, View row) {
        return list instanceof RecyclerView ? ((RecyclerView) list).getChildAdapterPosition(row)
                : ((AbsListView) list).getPositionForView(row);
    }

    private static void scrollBy(View list, int dy) {
        if (list instanceof RecyclerView) {
            list.scrollBy(0, dy);
        } else {
            ((AbsListView) list).scrollListBy(dy);
        }
    }

    private static boolean matches(View v, String what, int id, int pass) {
        List<CharSequence> texts = new ArrayList<>();
        if (v instanceof TextView) {
            texts.add(((TextView) v).getText());
            texts.add(((TextView) v).getHint());
        }
        texts.add(v.getContentDescription());
        switch (pass) {
            case 0:
                return id != 0 && v.getId() == id;
            case 1:
                return texts.stream().anyMatch(t -> t != null && t.toString().trim().equalsIgnoreCase(what));
            default:
                return texts.stream().anyMatch(t -> t != null && t.length() > 0
                        && t.toString().toLowerCase().contains(what.toLowerCase()));
        }
    }

    private View need(String what) {
        View v = find(what, true);
        if (v == null) {
            throw new IllegalArgumentException("no view \"" + what + "\" on screen");
        }
        return v;
    }

    /** The menus of the toolbars and action bars in the given windows. */
    private static List<Menu> menus(View v, List<Menu> into) {
        if (v.getVisibility() != View.VISIBLE) {
            return into;
        }
        if (v instanceof androidx.appcompat.widget.Toolbar) {
            into.add(((androidx.appcompat.widget.Toolbar) v).getMenu());
        } else if (v instanceof android.widget.Toolbar) {
            into.add(((android.widget.Toolbar) v).getMenu());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                menus(g.getChildAt(i), into);
            }
        }
        return into;
    }

    private String menuLine(View root) {
        StringBuilder sb = new StringBuilder();
        for (Menu m : menus(root, new ArrayList<>())) {
            for (int i = 0; i < m.size(); i++) {
                MenuItem it = m.getItem(i);
                if (it.isVisible()) {
                    sb.append(' ').append(q(it.getTitle()));
                    if (it.isCheckable()) {
                        sb.append(it.isChecked() ? "[x]" : "[ ]");
                    }
                }
            }
        }
        return sb.toString();
    }

    /** Picks a menu item by title or id name, also one in a sub-menu; false when none is found. */
    private boolean pickMenu(String what) {
        int id = mApp.getResources().getIdentifier(what, "id", mApp.getPackageName());
        List<View> roots = windows();
        Collections.reverse(roots);
        for (View root : roots) {
            for (Menu m : menus(root, new ArrayList<>())) {
                if (pickMenu(m, what, id)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean pickMenu(Menu m, String what, int id) {
        for (int i = 0; i < m.size(); i++) {
            MenuItem it = m.getItem(i);
            if (!it.isVisible()) {
                continue;
            }
            CharSequence t = it.getTitle();
            if ((id != 0 && it.getItemId() == id) || (t != null && t.toString().equalsIgnoreCase(what))) {
                if (!it.isEnabled()) {
                    throw new IllegalStateException("menu item \"" + t + "\" is disabled");
                }
                m.performIdentifierAction(it.getItemId(), 0);
                return true;
            }
            if (it.hasSubMenu() && pickMenu(it.getSubMenu(), what, id)) {
                return true;
            }
        }
        return false;
    }

    // ---- actions ----

    /** Splits a line into words; "double quotes" keep spaces. */
    private static List<String> words(String line) {
        List<String> w = new ArrayList<>();
        StringBuilder sb = null;
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                if (sb == null) {
                    sb = new StringBuilder();
                }
            } else if (c == ' ' && !quoted) {
                if (sb != null) {
                    w.add(sb.toString());
                    sb = null;
                }
            } else {
                (sb == null ? sb = new StringBuilder() : sb).append(c);
            }
        }
        if (sb != null) {
            w.add(sb.toString());
        }
        return w;
    }

    private void act(String line) throws Exception {
        List<String> w = words(line);
        String cmd = w.get(0).toLowerCase();
        String rest = String.join(" ", w.subList(1, w.size()));
        switch (cmd) {
            case "tap":
            case "press": {
                int times = 1;      // tap <view> x8: quick taps, 100 ms apart
                if (w.size() > 2 && w.get(w.size() - 1).matches("x\\d+")) {
                    times = Integer.parseInt(w.get(w.size() - 1).substring(1));
                    rest = String.join(" ", w.subList(1, w.size() - 1));
                }
                View v = find(rest, false);
                if (v == null && pickMenu(rest)) {
                    return;
                }
                v = v == null ? need(rest) : v;
                for (int i = 0; i < times; i++) {
                    settle(i == 0 ? 0 : 100);
                    click(v, false);
                }
                break;
            }
            case "longpress":
            case "long":
                click(need(rest), true);
                break;
            case "type": {
                View v = need(w.get(1));
                if (!(v instanceof TextView)) {
                    throw new IllegalArgumentException(w.get(1) + " is no text field");
                }
                v.requestFocus();
                ((TextView) v).setText(String.join(" ", w.subList(2, w.size())));
                if (v instanceof EditText) {
                    ((EditText) v).setSelection(((EditText) v).length());
                }
                break;
            }
            case "menu":
                if (!pickMenu(rest)) {
                    throw new IllegalArgumentException("no menu item \"" + rest + "\"");
                }
                break;
            case "back":
                back();
                break;
            case "wait":
                settle(Long.parseLong(rest));
                break;
            case "pick":
                pick(rest);
                break;
            case "refresh":
                refresh();
                break;
            case "swipe":
                swipe(rest);
                break;
            case "board":
                board(w.subList(1, w.size()));
                break;
            case "shot":
            case "screenshot":
                shot(new File(rest));
                break;
            case "launch":
                launch();
                break;
            default:
                throw new IllegalArgumentException("unknown action " + cmd);
        }
    }

    /** Taps or long-presses a view as a finger does: the nearest clickable view, or the list item, takes it. */
    private static void click(View v, boolean longPress) {
        for (View c = v; c != null; ) {
            if (longPress ? c.isLongClickable() : (c.isClickable() || c.hasOnClickListeners())) {
                if (!c.isEnabled()) {
                    throw new IllegalStateException("the view is disabled");
                }
                // The click is performed directly, not as a finger's touch events. So
                // OnTouchListeners, pressed states and gesture detectors never see it, unlike a
                // real tap, which reaches performClick only after ACTION_UP.
                boolean ignored = longPress ? c.performLongClick() : c.performClick();
                return;
            }
            ViewParent p = c.getParent();
            if (p instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) p;
                int pos = list.getPositionForView(c);
                long id = list.getItemIdAtPosition(pos);
                if (!longPress) {
                    list.performItemClick(c, pos, id);
                } else if (list.getOnItemLongClickListener() != null) {
                    list.getOnItemLongClickListener().onItemLongClick(list, c, pos, id);
                }
                return;
            }
            c = p instanceof View ? (View) p : null;
        }
        throw new IllegalStateException("nothing there takes a " + (longPress ? "long press" : "tap"));
    }

    private void back() {
        if (mChooser != null) {
            answerChooser(Activity.RESULT_CANCELED, null);
            return;
        }
        List<View> roots = windows();
        if (roots.isEmpty()) {
            throw new IllegalStateException("nothing on screen");
        }
        View root = roots.get(roots.size() - 1);
        Dialog d = dialogOf(root);
        if (top() != null && root == top().getWindow().peekDecorView()) {
            // onBackPressed is called directly, so the activity's dispatchKeyEvent and
            // onKeyDown/onKeyUp overrides are skipped. A real back key passes through those first;
            // only a popup here gets key events.
            top().onBackPressed();
        } else if (d != null) {
            d.onBackPressed();
        } else {
            root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
    }

    private void pick(String path) {
        if (mChooser == null) {
            throw new IllegalStateException("no file chooser is open");
        }
        File f = new File(path).getAbsoluteFile();
        // The chosen file comes back as a file: Uri of the local path. A phone's document picker
        // answers with a content: Uri from a document provider.
        answerChooser(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
    }

    private void answerChooser(int code, Intent data) {
        Intent chooser = mChooser;
        mChooser = null;
        shadowOf(mChooserFrom).receiveResult(chooser, code, data);
    }

    /** A pull that went far enough: the spinner shows and the listener is told, as at the end of the pull. */
    private void refresh() {
        SwipeRefreshLayout s = (SwipeRefreshLayout) first(SwipeRefreshLayout.class);
        // setRefreshing(true) only shows the spinner and does not call the listener. So the
        // listener is read from the layout's private mListener field and called by hand, as a
        // finger's completed pull would do.
        s.setRefreshing(true);
        SwipeRefreshLayout.OnRefreshListener l = ReflectionHelpers.getField(s, "mListener");
        if (l != null) {
            l.onRefresh();
        }
    }

    /** Pages the ViewPager of the top window; without one, a finger drags across the middle of the window. */
    private void swipe(String to) throws InterruptedException {
        boolean left = to.equalsIgnoreCase("left");
        List<View> roots = windows();
        View root = roots.get(roots.size() - 1);
        ViewPager p = (ViewPager) first(root, ViewPager.class);
        if (p != null) {
            // The pager jumps one page with no animation and no drag, so page-change callbacks
            // never see a dragging state, as they would with a finger swipe on a phone. Paging
            // past either end is left to ViewPager, which keeps the index within the adapter's
            // count.
            p.setCurrentItem(p.getCurrentItem() + (left ? 1 : -1), false);
            return;
        }
        float y = root.getHeight() / 2f;
        float from = root.getWidth() * (left ? 0.8f : 0.2f);
        float by = root.getWidth() * (left ? -0.6f : 0.6f) / 10;
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                    from + by * Math.min(i, 10), y, 0);
            root.dispatchTouchEvent(e);
            e.recycle();
            settle(10);
        }
    }

    private View first(Class<?> cls) {
        List<View> roots = windows();
        Collections.reverse(roots);
        for (View root : roots) {
            View v = first(root, cls);
            if (v != null) {
                return v;
            }
        }
        throw new IllegalStateException("no " + cls.getSimpleName() + " on screen");
    }

    private static View first(View v, Class<?> cls) {
        if (v.getVisibility() != View.VISIBLE || !onScreen(v)) {
            return null;
        }
        if (cls.isInstance(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = first(((ViewGroup) v).getChildAt(i), cls);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    /** Saves the screen (the windows drawn bottom first, each where it sits) as a PNG. */
    private void shot(File file) throws Exception {
        List<View> roots = windows();
        View base = roots.get(0);
        Bitmap bmp = Bitmap.createBitmap(Math.max(base.getWidth(), 1), Math.max(base.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        for (View root : roots) {
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            if (root != base && at[0] == 0 && at[1] == 0) {
                // a window not placed by a window manager: centre it
                at[0] = (base.getWidth() - root.getWidth()) / 2;
                at[1] = (base.getHeight() - root.getHeight()) / 2;
                canvas.drawColor(0x66000000);
            }
            canvas.save();
            canvas.translate(at[0], at[1]);
            root.draw(canvas);
            canvas.restore();
        }
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (OutputStream os = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        out.println("saved " + file.getPath());
    }

    /** Lets the given phone time pass in small steps, giving background threads real time to answer. */
    private static void settle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 10) {
            // Phone time here is the main looper's clock, moved on 10 ms at a time with about 1 ms
            // of real sleep per step. So 300 ms of phone time takes roughly 30 ms of real time; on
            // a phone the two are equal, so background threads get much less real time per phone
            // millisecond here.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, ms - t)));
            Thread.sleep(1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
