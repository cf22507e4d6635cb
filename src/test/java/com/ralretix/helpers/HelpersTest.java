/*
 * Robolectric unit tests that pin down how the app's helper classes behave: key/value storage with
 * nested bundles and arrays, static settings, a message thread that dispatches by what code, a
 * shared task manager with repeat and duplicate rules, sorting with a growable int list, and list
 * dialogs built from icons. Most tests build their own objects from the application context.
 * SettingsManager, however, is static, and the task manager comes from getDefault, so their state
 * can carry into later tests unless it is reset. That is why the settings test clears its keys and
 * the task test restores the thread count.
 */
package com.ralretix.helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ralretix.appcleaner.demo.MyAdapter;
import com.ralretix.appkiller.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
	/**
	 * Robolectric's application context, which each test uses in the sandbox the runner sets up.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void storageRoundTripsTypedValuesBundlesAndArrays() {
		// Values are written under the name test and read back through a second instance after
		// flush, so the asserts check what was stored rather than this object's fields.
		StorageManager sm = new StorageManager(context, "test");
		sm.write("int", 7);
		sm.write("bool", true);
		sm.write("string", "text");
		// 1L << 40 is 1099511627776, beyond int range, so it only comes back intact if the long is
		// stored as a long.
		sm.write("long", 1L << 40);
		sm.write("float", 1.5f);
		sm.write("double", 2.25);
		StorageManager.StorageBundle inner = new StorageManager.StorageBundle();
		inner.write("deep", "inner");
		StorageManager.StorageBundle outer = new StorageManager.StorageBundle();
		outer.write("count", 3);
		outer.write("inner", inner);
		// This entry is written after the nested bundle, so reading it back checks that the
		// nesting does not disturb entries that follow it.
		outer.write("after", "kept");
		sm.write("bundle", outer);
		sm.write("strings", new String[] { "a", "b" });
		sm.write("bools", new boolean[] { true, false });
		sm.write("bundles", new StorageManager.StorageBundle[] { inner, outer });
		sm.write("list", new ArrayList<StorageManager.StorageBundle>(Arrays.asList(inner)));
		// This overwrites the earlier 7, and the read expects 8, so the last write to a key wins.
		sm.write("int", 8);
		sm.flush();

		StorageManager read = new StorageManager(context, "test");
		assertEquals(8, read.readInt("int", 0));
		assertTrue(read.readBool("bool", false));
		assertEquals("text", read.readString("string", null));
		assertEquals(1L << 40, read.readLong("long", 0));
		assertEquals(1.5f, read.readFloat("float", 0), 0);
		assertEquals(2.25, read.readDouble("double", 0), 0);
		StorageManager.StorageBundle bundle = read.readBundle("bundle", null);
		assertEquals(3, bundle.readInt("count", 0));
		assertEquals("inner", bundle.readBundle("inner", null).readString("deep", null));
		assertEquals("kept", bundle.readString("after", null));
		assertArrayEquals(new String[] { "a", "b" }, read.readStringArray("strings", null, ""));
		assertTrue(Arrays.equals(new boolean[] { true, false }, read.readBoolArray("bools", null, false)));
		assertEquals("kept", read.readBundleArray("bundles", null, null)[1].readString("after", null));
		assertEquals("inner", read.readBundleArrayList("list", null, null).get(0).readString("deep", null));
		// A key that was never written returns the default passed in.
		assertEquals(-1, read.readInt("missing", -1));

		// deleteArray and delete report whether something was removed: true the first time, false
		// for an unknown key or a second delete.
		assertTrue(read.deleteArray("strings"));
		assertNull(read.readStringArray("strings", null, "?"));
		assertFalse(read.deleteArray("nothing"));
		assertTrue(read.delete("bool"));
		assertFalse(read.delete("bool"));
		// multiDelete removes only the listed keys, which is why double still reads 2.25.
		read.multiDelete(new String[] { "int", "long" });
		assertEquals(-1, read.readInt("int", -1));
		assertEquals(2.25, read.readDouble("double", 0), 0);
		// After deleteAll and flush, a fresh instance finds nothing, so the clearing was stored
		// and not only held in memory.
		read.deleteAll();
		read.flush();
		assertNull(new StorageManager(context, "test").readString("string", null));
	}

	@Test
	public void settingsManagerSavesAndReadsEachType() {
		// init is called first to give the static manager its context before any save or get.
		SettingsManager.init(context);
		SettingsManager.save("s", "text");
		SettingsManager.save("b", true);
		SettingsManager.save("f", 1.5f);
		SettingsManager.save("i", 4);
		SettingsManager.save("l", 5L);
		assertEquals("text", SettingsManager.getString("s", null));
		assertTrue(SettingsManager.getBool("b", false));
		assertEquals(1.5f, SettingsManager.getFloat("f", 0), 0);
		assertEquals(4, SettingsManager.getInt("i", 0));
		assertEquals(5L, SettingsManager.getLong("l", 0));
		// a value of another type gives the default
		assertEquals(9, SettingsManager.getInt("s", 9));
		assertTrue(SettingsManager.hasKey("i"));
		// Clearing also keeps these keys from leaking into later tests, since the settings are
		// static.
		SettingsManager.clear();
		assertFalse(SettingsManager.hasKey("i"));
	}

	@Test
	public void messageThreadHandsMessagesToTheHandlerOfTheirWhat() throws Exception {
		// No start() call follows, so the constructor must leave the thread running for messages
		// to be handled.
		MessageThread thread = new MessageThread("test");
		BlockingQueue<String> handled = new ArrayBlockingQueue<String>(10);
		// The handler records msg.arg1, so a bare sendMessage(3) shows 0 and the delayed message
		// below shows 42.
		thread.addMessageHandler(3, msg -> handled.add("3:" + msg.arg1));
		thread.sendMessage(3);
		assertEquals("3:0", handled.poll(5, TimeUnit.SECONDS));

		// no handler yet: kept until one is added
		thread.sendMessage(0);
		// A 100 ms poll that returns null is how the test shows nothing was handled.
		assertNull(handled.poll(100, TimeUnit.MILLISECONDS));
		thread.addMessageHandler(0, msg -> handled.add("0"));
		assertEquals("0", handled.poll(5, TimeUnit.SECONDS));
		// a delivered sticky message is not sent again when the handler is added again
		thread.removeMessageHandler(0);
		thread.addMessageHandler(0, msg -> handled.add("0 again"));
		assertNull(handled.poll(100, TimeUnit.MILLISECONDS));

		// Message.obtain(null, 3, 42, 0) gives what 3, arg1 42 and arg2 0.
		thread.sendDelayedMessage(Message.obtain(null, 3, 42, 0), 200);
		assertNull(handled.poll(100, TimeUnit.MILLISECONDS));
		// The delay runs on Robolectric's clock, so the message fires only once the shadow clock
		// moves by the full 200 ms; the null poll before shows it was held.
		ShadowSystemClock.advanceBy(Duration.ofMillis(200));
		assertEquals("3:42", handled.poll(5, TimeUnit.SECONDS));

		try {
			// what 16 is rejected with IllegalArgumentException, while 0 and 3 were accepted
			// above.
			thread.addMessageHandler(16, msg -> { });
			fail();
		} catch (IllegalArgumentException expected) {
		}
		// Both a delayed send and a direct send of the stop code end the thread; join with a 5 s
		// limit, then isAlive, checks this.
		thread.sendDelayedMessage(MessageThread.WHAT_STOP_MESSAGE_THREAD, 0);
		thread.join(5000);
		assertFalse(thread.isAlive());
		MessageThread other = new MessageThread("stopped by sendMessage");
		other.sendMessage(MessageThread.WHAT_STOP_MESSAGE_THREAD);
		other.join(5000);
		assertFalse(other.isAlive());
	}

	/**
	 * run waits on release, then counts, and returns true (finished) once runs reaches finishAt.
	 * Only SINGLE_INSTANCE_ID tasks report id 77, which makes two of them duplicates.
	 */
	private static class CountingTask extends JGlobalTaskManager.Task {
		final AtomicInteger runs = new AtomicInteger();
		final CountDownLatch release;
		final int finishAt;
		final JGlobalTaskManager.TaskType type;

		CountingTask(int finishAt, CountDownLatch release, JGlobalTaskManager.TaskType type) {
			this.finishAt = finishAt;
			this.release = release;
			this.type = type;
		}

		@Override
		public boolean run() {
			try {
				// The 5 s timeout bounds the wait if the latch is never released; an interrupt is
				// ignored and the run still counts.
				release.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			return runs.incrementAndGet() >= finishAt;
		}

		@Override
		public int getId() {
			return type == JGlobalTaskManager.TaskType.SINGLE_INSTANCE_ID ? 77 : -1;
		}

		@Override
		public JGlobalTaskManager.TaskType getType() {
			return type;
		}
	}

	@Test
	public void taskManagerRunsRepeatsAndRefusesDuplicates() throws Exception {
		JGlobalTaskManager tm = JGlobalTaskManager.getDefault();
		CountDownLatch ran = new CountDownLatch(1);
		// A plain lambda can be posted too; true means it was accepted.
		assertTrue(tm.post(ran::countDown));
		assertTrue(ran.await(5, TimeUnit.SECONDS));

		// false means run again
		CountDownLatch open = new CountDownLatch(0);
		// open has count 0, so await returns at once and the runs return false, false, true,
		// matching the later assert of 3.
		CountingTask repeated = new CountingTask(3, open, JGlobalTaskManager.TaskType.NORMAL);
		tm.post(repeated);

		CountDownLatch hold = new CountDownLatch(1);
		// hold keeps byId blocked inside run, so it is still held when the second task with id 77
		// is posted and refused.
		CountingTask byId = new CountingTask(1, hold, JGlobalTaskManager.TaskType.SINGLE_INSTANCE_ID);
		assertTrue(tm.post(byId));
		assertFalse(tm.post(new CountingTask(1, open, JGlobalTaskManager.TaskType.SINGLE_INSTANCE_ID)));
		CountingTask exact = new CountingTask(1, hold, JGlobalTaskManager.TaskType.SINGLE_INSTANCE_EXACT);
		// SINGLE_INSTANCE_EXACT refuses the same object posted twice, as the false on the repeat
		// post shows.
		assertTrue(tm.post(exact));
		assertFalse(tm.post(exact));
		hold.countDown();
		// a task that throws is dropped, and its worker goes on
		JGlobalTaskManager.Task failing = new JGlobalTaskManager.Task() {
			@Override
			public boolean run() {
				throw new IllegalStateException("task failed");
			}
		};
		tm.post(failing);

		CountDownLatch idle = new CountDownLatch(1);
		// The idle callback shows the workers went idle. The loop below then polls mTasks for at
		// most 500 × 10 ms = 5 s before the run counts are checked.
		tm.addIdleHandler(() -> {
			idle.countDown();
			return true;
		});
		assertTrue(idle.await(5, TimeUnit.SECONDS));
		for (int i = 0; i < 500 && !tm.mTasks.isEmpty(); i++)
			Thread.sleep(10);
		assertFalse(tm.mTasks.contains(failing));
		assertEquals(3, repeated.runs.get());
		assertEquals(1, byId.runs.get());
		// With byId finished, a new task with id 77 is accepted again, so the id blocks only while
		// a task holding it is in the manager.
		assertTrue(tm.post(new CountingTask(1, open, JGlobalTaskManager.TaskType.SINGLE_INSTANCE_ID)));

		// Workers are named with a zero-based index. With 8 processors, threads is 16, so raising
		// the count to 17 must create ...$16; the old count is then restored.
		int threads = Runtime.getRuntime().availableProcessors() * 2;
		tm.setNumHandlerThreads(threads + 1);
		assertTrue(threadNames().contains("JGlobalTaskManager$WorkerThread$" + threads));
		tm.setNumHandlerThreads(threads);
	}

	/**
	 * Collects the names of every live thread in the JVM.
	 */
	private static List<String> threadNames() {
		List<String> names = new ArrayList<String>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			names.add(t.getName());
		return names;
	}

	@Test
	public void sortObjectOrdersAndIntArrayListGrows() {
		// LAST with true gives index 3, SIZE with false gives 6, and entry 7 of the readable names
		// is Biggest size.
		assertEquals(3, SortObject.getOrderIndex(SortObject.Order.LAST, true));
		assertEquals(6, SortObject.getOrderIndex(SortObject.Order.SIZE, false));
		assertEquals("Biggest size", SortObject.humanReadableOrders[7]);
		List<SortObject<String, String>> sorted = new ArrayList<SortObject<String, String>>();
		for (String s : new String[] { "b", "c", "a" })
			sorted.add(new SortObject<String, String>(s, s.toUpperCase(), true));
		// Keys b, c, a created with true sort to C first and A last, which is descending order
		// here.
		Collections.sort(sorted);
		assertEquals("C", sorted.get(0).data);
		assertEquals("A", sorted.get(2).data);

		// A capacity of 2 with 30 adds checks that the list grows past its starting size.
		IntArrayList list = new IntArrayList(2);
		for (int i = 0; i < 30; i++)
			list.add(i * 10);
		assertEquals(30, list.size());
		assertEquals(290, list.get(29));
		// remove returns the removed value 10 and shifts later items left, so 20 moves to index 1,
		// 30 to index 2, and 10 is no longer found.
		assertEquals(10, list.remove(1));
		assertEquals(20, list.get(1));
		assertEquals(2, list.indexOf(30));
		assertEquals(-1, list.indexOf(10));
		list.set(0, 5);
		assertEquals(5, list.get(0));
		// Only 29 items remain after the remove, so index 29 is past the end.
		try {
			list.get(29);
			fail();
		} catch (ArrayIndexOutOfBoundsException expected) {
		}
	}

	@Test
	public void dialogHelperBuildsRowsFromIconIdsOrDrawables() {
		// Built from resource ids, each row is a LinearLayout with the icon at child 0 and the
		// label at child 1, and this dialog is not cancelable.
		AlertDialog fromIds = DialogHelper.createDialog(context, new int[] { R.drawable.delete, R.drawable.settings },
				new String[] { "Remove", "Manage" }, "Pick", null, null);
		fromIds.show();
		ListAdapter rows = fromIds.getListView().getAdapter();
		assertTrue(rows instanceof MyAdapter);
		assertEquals(2, rows.getCount());
		LinearLayout row = (LinearLayout) rows.getView(1, null, fromIds.getListView());
		assertEquals("Manage", ((TextView) row.getChildAt(1)).getText().toString());
		assertTrue(((ImageView) row.getChildAt(0)).getDrawable() != null);
		assertFalse(shadowOf(fromIds).isCancelable());

		Drawable icon = new ColorDrawable(0xFF00FF00);
		AlertDialog fromDrawables = DialogHelper.createDialog(context, new Drawable[] { icon },
				new String[] { "Green" }, "Pick", null, null);
		fromDrawables.show();
		row = (LinearLayout) fromDrawables.getListView().getAdapter().getView(0, null, fromDrawables.getListView());
		// assertSame shows the given Drawable instance is placed in the row as is; this variant is
		// cancelable.
		assertSame(icon, ((ImageView) row.getChildAt(0)).getDrawable());
		assertTrue(shadowOf(fromDrawables).isCancelable());
	}
}
